/*
 * Shows a full-screen call screen over the lock screen and lets the user decline it or join it.
 * onCreate sets the window flags, reads the intent extras and the saved language, and passes them
 * to resolveCopy, which builds the display text. buildUi then creates every view in code and
 * starts a pulse on the join button. The screen closes on decline, on join, on a close broadcast
 * or after a timeout. Every one of these exits goes through finishSafely, which cancels the
 * pending timeout and the pulse animator, and onDestroy repeats that cleanup and also unregisters
 * the receiver.
 */
package com.sollator.chikitsalink;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Full-screen incoming call screen with two big actions (decline / join).
 *
 *  - volume and mute keys silence the ringtone
 *  - auto-finish after {@link #SCREEN_TIMEOUT_MS} so we never hold a call screen indefinitely
 *  - joining launches MainActivity with the call deeplink
 */
public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Broadcast action that closes this screen. onCreate registers a receiver for it as not
     * exported, and on receipt the receiver calls finishSafely.
     */
    public static final String ACTION_CLOSE_INCOMING_CALL = "com.sollator.chikitsalink.ACTION_CLOSE_INCOMING_CALL";
    /**
     * Optional extra keys read in onCreate. A missing or blank value falls back to generic text in
     * resolveCopy.
     */
    public static final String EXTRA_TITLE = "incoming_title";
    public static final String EXTRA_BODY = "incoming_body";
    public static final String EXTRA_CALLER_NAME = "incoming_caller_name";
    public static final String EXTRA_RECIPIENT_ROLE = "incoming_recipient_role";
    public static final String EXTRA_APPOINTMENT_TIME = "incoming_appointment_time";
    /**
     * The same key is reused when launching MainActivity, so the deeplink is passed on under the
     * same name it arrived with.
     */
    public static final String EXTRA_DEEPLINK = "chikitsalink_deeplink";

    /** Auto-cancel an unanswered ring so stale call screens do not sit forever. */
    private static final long SCREEN_TIMEOUT_MS = 45_000L;

    /**
     * Bound to the main looper, so the timeout runs on the UI thread, where finish and the
     * animator cancel are called.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stored once because removeCallbacks matches by identity. A new method reference created at
     * cancel time would not remove the runnable that was posted.
     */
    private final Runnable timeoutRunnable = this::finishSafely;
    /**
     * Assigned in onCreate and unregistered in onDestroy. Setting it to null afterwards stops a
     * second unregister.
     */
    private BroadcastReceiver closeReceiver;
    /**
     * Kept so finishSafely and onDestroy can stop the endless pulse. It is null once cancelled, so
     * the second cancel is skipped.
     */
    private AnimatorSet bottomActionPulseAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setShowWhenLocked and setTurnScreenOn need API 27 or later. The older window flags below
        // are added on every version, so the screen wakes and shows over the lock screen either
        // way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Light theme status/nav bars
        int background = Color.parseColor("#F6F7F4");
        // The bars use the same color as the root background in buildUi, so the screen reads as
        // one surface. Light appearance makes the bar icons dark so they stay visible on it.
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insets != null) {
            insets.setAppearanceLightStatusBars(true);
            insets.setAppearanceLightNavigationBars(true);
        }

        Intent intent = getIntent();
        String extraTitle = intent.getStringExtra(EXTRA_TITLE);
        String extraBody = intent.getStringExtra(EXTRA_BODY);
        String callerName = intent.getStringExtra(EXTRA_CALLER_NAME);
        String recipientRole = intent.getStringExtra(EXTRA_RECIPIENT_ROLE);
        String appointmentTime = intent.getStringExtra(EXTRA_APPOINTMENT_TIME);
        String deeplink = intent.getStringExtra(EXTRA_DEEPLINK);
        // Only "bn", in any letter case, selects Bengali text. A missing preference or any other
        // value gives English.
        String language = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE)
                .getString(MainActivity.KEY_APP_LANGUAGE, "en");
        boolean isBengali = "bn".equalsIgnoreCase(language);

        // A null or blank deeplink becomes "/", so Join always has a route to hand to
        // MainActivity.
        if (deeplink == null || deeplink.trim().isEmpty()) {
            deeplink = "/";
        }

        ResolvedCopy copy = resolveCopy(
                extraTitle,
                extraBody,
                callerName,
                recipientRole,
                appointmentTime,
                isBengali);

        // buildUi calls setContentView, so the window setup above already applies when the content
        // first appears.
        buildUi(copy, deeplink);

        // Finishes when the close broadcast arrives.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent closeIntent) {
                finishSafely();
            }
        };
        // Registered as not exported, so the system does not deliver broadcasts from other apps to
        // this receiver.
        ContextCompat.registerReceiver(
                this,
                closeReceiver,
                new IntentFilter(ACTION_CLOSE_INCOMING_CALL),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // The timer is posted last. finishSafely removes it, so any earlier exit cancels it. An
        // ignored screen closes itself after 45 seconds.
        mainHandler.postDelayed(timeoutRunnable, SCREEN_TIMEOUT_MS);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Volume and mute keys silence the ringtone instead of changing the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_MUTE) {
            // Only key-down stops the ringtone, so one press stops it once. Returning true for
            // both down and up consumes the whole key, so the system volume never changes while
            // this screen is focused.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                muteLocally();
            }
            return true;
        }
        // Every other key, including back, keeps its normal handling.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only stops the ringtone. The notification stays and the screen stays open, unlike decline,
     * which also cancels the notification and finishes.
     */
    private void muteLocally() {
        CallRingtonePlayer.stop(this);
    }

    /**
     * Scans each UTF-16 unit for one inside U+0980 to U+09FF, the Bengali Unicode block. Null or
     * empty input returns false. The English branches of resolveCopy use it to reject body text
     * that is written in Bengali.
     */
    private static boolean containsBengaliScript(String value) {
        if (value == null) return false;
        for (int i = 0; i < value.length(); i += 1) {
            char current = value.charAt(i);
            if (current >= '\u0980' && current <= '\u09FF') {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the raw extras into display text. Every field of the result is non-null because each
     * input is trimmed or replaced with "". A doctor or patient role uses fixed templates and
     * ignores the body. Any other role uses the body when present and falls back to a template
     * otherwise. For example, English, role "patient", no caller name and title "Incoming
     * Consultation Call" gives the heading "Doctor Appointment" and the body "Appointment with
     * your doctor — Join now".
     */
    private ResolvedCopy resolveCopy(
            String title,
            String body,
            String callerName,
            String recipientRole,
            String appointmentTime,
            boolean isBengali) {
        // Trimming makes whitespace-only input count as empty in every later isEmpty check.
        String counterpartName = callerName != null ? callerName.trim() : "";
        String safeTitle = title != null ? title.trim() : "";
        String safeBody = body != null ? body.trim() : "";
        String timeLabel = appointmentTime != null ? appointmentTime.trim() : "";

        // Without a caller name, use the title unless it is one of the generic titles.
        if (counterpartName.isEmpty()
                && !safeTitle.isEmpty()
                && !safeTitle.equalsIgnoreCase("ChikitsaLink")
                && !safeTitle.equalsIgnoreCase("Scheduled Consultation Starting")
                && !safeTitle.equalsIgnoreCase("Incoming Consultation Call")
                && !safeTitle.equalsIgnoreCase("Incoming Video Consultation")) {
            // Reached only when no caller name was given and the title is non-empty and matches
            // none of the generic titles, ignoring case. For example, the title "Dr. Jane Doe"
            // with no caller name becomes the counterpart name, so it is shown as the heading and
            // seeds the initials.
            counterpartName = safeTitle;
        }
        // Only exact "doctor" and "patient", after trimming and lowercasing, choose role-specific
        // text. An empty or unknown role takes the generic branches.
        String role = recipientRole != null ? recipientRole.trim().toLowerCase() : "";

        String displayTitle;
        String displayBody;

        // Has the same branch structure as the English side, but a body written in Bengali is
        // always kept here, because this text is shown in Bengali.
        if (isBengali) {
            // The recipient is the doctor, so the counterpart is the patient. The incoming body is
            // not used in this branch.
            if ("doctor".equals(role)) {
                displayTitle = counterpartName.isEmpty() ? "রোগীর অ্যাপয়েন্টমেন্ট" : counterpartName;
                displayBody = counterpartName.isEmpty()
                        ? "একজন রোগীর সাথে আপনার অ্যাপয়েন্টমেন্ট, যোগ দিন"
                        : ("রোগী " + counterpartName + "-এর সাথে আপনার অ্যাপয়েন্টমেন্ট, যোগ দিন");
            } else if ("patient".equals(role)) {
                displayTitle = counterpartName.isEmpty() ? "ডাক্তারের অ্যাপয়েন্টমেন্ট" : counterpartName;
                displayBody = counterpartName.isEmpty()
                        ? "আপনার ডাক্তারের সাথে অ্যাপয়েন্টমেন্ট, যোগ দিন"
                        : (counterpartName + "-এর সাথে আপনার অ্যাপয়েন্টমেন্ট, যোগ দিন");
            } else if (!counterpartName.isEmpty()) {
                // With an unknown role but a known name, the sender's body wins when present. Only
                // an empty body gets the template.
                displayTitle = counterpartName;
                if (safeBody.isEmpty()) {
                    displayBody = counterpartName + "-এর সাথে আপনার অ্যাপয়েন্টমেন্ট, যোগ দিন";
                } else {
                    displayBody = safeBody;
                }
            } else {
                displayTitle = "আপনার অ্যাপয়েন্টমেন্ট";
                displayBody = safeBody.isEmpty()
                        ? "নির্ধারিত অ্যাপয়েন্টমেন্টের সময় হয়েছে, যোগ দিন"
                        : safeBody;
            }
        } else {
            // These English branches mirror the Bengali ones, with the role deciding whether the
            // counterpart is described as a patient or a doctor.
            if ("doctor".equals(role)) {
                displayTitle = counterpartName.isEmpty() ? "Patient Appointment" : counterpartName;
                displayBody = counterpartName.isEmpty()
                        ? "Appointment with your patient — Join now"
                        : ("Appointment with patient " + counterpartName + " — Join now");
            } else if ("patient".equals(role)) {
                displayTitle = counterpartName.isEmpty() ? "Doctor Appointment" : counterpartName;
                displayBody = counterpartName.isEmpty()
                        ? "Appointment with your doctor — Join now"
                        : ("Appointment with " + counterpartName + " — Join now");
            } else if (!counterpartName.isEmpty()) {
                displayTitle = counterpartName;
                // A Bengali-script body would not match English text, so it is replaced. For
                // example, no role, name "Jane Doe" and a Bengali body gives "Appointment with
                // Jane Doe — Join now".
                if (safeBody.isEmpty() || containsBengaliScript(safeBody)) {
                    displayBody = "Appointment with " + counterpartName + " — Join now";
                } else {
                    displayBody = safeBody;
                }
            } else {
                displayTitle = "Your Appointment";
                displayBody = safeBody.isEmpty() || containsBengaliScript(safeBody)
                        ? "Your scheduled appointment is ready — Join now"
                        : safeBody;
            }
        }

        // A fixed seed is used when no counterpart is known, so buildInitials always gets a
        // non-empty string.
        String initialsSeed = counterpartName.isEmpty() ? "CL" : counterpartName;
        String initials = buildInitials(initialsSeed);

        // An empty time leaves this line empty. buildUi then omits the time row and uses a larger
        // body margin.
        String scheduledLine = "";
        if (!timeLabel.isEmpty()) {
            scheduledLine = isBengali
                    ? ("নির্ধারিত সময়: " + timeLabel)
                    : ("Scheduled time: " + timeLabel);
        }

        String declineLabel = isBengali ? "কেটে দিন" : "Decline";
        String joinLabel = isBengali ? "যোগ দিন" : "Join";

        return new ResolvedCopy(
                displayTitle,
                displayBody,
                scheduledLine,
                initials,
                declineLabel,
                joinLabel);
    }

    /**
     * Builds the avatar text from a name. It drops a leading doctor title, then takes first
     * letters by code point so surrogate pairs are not split. Two ASCII initials are uppercased
     * together. A non-ASCII first letter in a two-word name yields only that one glyph. For
     * example, "Dr. Jane Doe" gives "JD".
     */
    private String buildInitials(String seed) {
        // Removes, at the start only, "dr" or "dr." in any case as a whole word, or either Bengali
        // title form, plus the spaces after it. "Drew Smith" keeps its "Dr" because \b finds no
        // word boundary between "r" and "e".
        String stripped = seed.replaceFirst("^(?i)(dr\\b\\.?|ডাঃ|ডা\\.)\\s*", "").trim();
        // If the seed was only a title, such as "Dr.", stripping leaves nothing. The untouched
        // seed is used instead, which gives "D".
        if (stripped.isEmpty()) stripped = seed.trim();
        String[] parts = stripped.split("\\s+");
        // Because stripped is trimmed and split on runs of whitespace, the first part is non-empty
        // whenever stripped is. The emptiness checks only guard the two-part case.
        if (parts.length >= 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
            int codeA = parts[0].codePointAt(0);
            int codeB = parts[1].codePointAt(0);
            if (codeA < 128 && codeB < 128) {
                return (new String(Character.toChars(codeA))
                        + new String(Character.toChars(codeB))).toUpperCase();
            }
            return new String(Character.toChars(codeA));
        }
        // For a single word, only the first code point is used, and it is uppercased only when it
        // is ASCII.
        if (!stripped.isEmpty()) {
            int code = stripped.codePointAt(0);
            String first = new String(Character.toChars(code));
            return code < 128 ? first.toUpperCase() : first;
        }
        // Reached only for a blank seed, since a non-blank seed always leaves stripped non-empty.
        return "CL";
    }

    /** Bundled Plus Jakarta Sans (Latin) + Noto Sans Bengali (Bengali). */
    private Typeface resolveTypeface(int weight) {
        // On API 29 and later, builds a typeface with the Latin font first and the Bengali family
        // as a custom fallback, so mixed text draws each script from its bundled font. Weight 700
        // and above picks bold, 600 to 699 picks semibold, and anything lower picks medium Latin
        // with regular Bengali. For example, 500 gives medium plus regular.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                int latinRes = weight >= 700
                        ? R.font.plus_jakarta_sans_bold
                        : weight >= 600 ? R.font.plus_jakarta_sans_semibold : R.font.plus_jakarta_sans_medium;
                int bnRes = weight >= 700
                        ? R.font.noto_sans_bengali_bold
                        : weight >= 600 ? R.font.noto_sans_bengali_semibold : R.font.noto_sans_bengali_regular;
                Font font = new Font.Builder(getResources(), latinRes).build();
                Font bnFont = new Font.Builder(getResources(), bnRes).build();
                FontFamily family = new FontFamily.Builder(font).build();
                FontFamily bnFamily = new FontFamily.Builder(bnFont).build();
                return new Typeface.CustomFallbackBuilder(family).addCustomFallback(bnFamily).build();
            } catch (Exception ignored) {
                // Fall through to Bengali/system fallback below
            }
        }

        // Below API 29, or if building failed, only the Bengali font is loaded, in semibold or
        // regular with no bold. If that also fails, the system default is used, bold from weight
        // 600 up.
        try {
            int bengaliRes = weight >= 600 ? R.font.noto_sans_bengali_semibold : R.font.noto_sans_bengali_regular;
            Typeface bengali = ResourcesCompat.getFont(this, bengaliRes);
            if (bengali != null) return bengali;
        } catch (Exception ignored) {
            // Fall through
        }
        return weight >= 600 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    /**
     * Builds the whole screen as one vertical column in code: brand row, flexible spacer, avatar,
     * title, body, optional time, flexible spacer, then the action row. Sizes are dp multiplied by
     * density. For example, at density 2.0 a 68 dp button is 136 px, and Math.round keeps the
     * pixel values whole.
     */
    private void buildUi(ResolvedCopy copy, String deeplink) {
        float density = getResources().getDisplayMetrics().density;
        // The three weights are resolved once and shared by every text view.
        Typeface regular = resolveTypeface(500);
        Typeface semibold = resolveTypeface(600);
        Typeface bold = resolveTypeface(700);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.parseColor("#F6F7F4"));
        int horizontalPadding = Math.round(28 * density);
        root.setPadding(
                horizontalPadding,
                Math.round(44 * density),
                horizontalPadding,
                Math.round(44 * density));

        // Top brand area
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_chikitsalink_c_dark);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                Math.round(20 * density),
                Math.round(20 * density));
        logoParams.rightMargin = Math.round(7 * density);
        logo.setLayoutParams(logoParams);
        topBar.addView(logo);

        TextView brandText = new TextView(this);
        brandText.setText("ChikitsaLink");
        brandText.setTextSize(15);
        brandText.setTypeface(bold);
        brandText.setLetterSpacing(-0.01f);
        brandText.setTextColor(Color.parseColor("#111827"));
        topBar.addView(brandText);
        root.addView(topBar);

        View spacerTop = new View(this);
        // Zero-height spacers weighted 0.9 here and 1.2 below share the leftover height, which
        // places the middle block above centre. For example, 300 px of spare height splits into
        // about 129 px above and 171 px below.
        spacerTop.setLayoutParams(new LinearLayout.LayoutParams(1, 0, 0.9f));
        root.addView(spacerTop);

        // Centre avatar
        int avatarSize = Math.round(92 * density);
        FrameLayout avatar = new FrameLayout(this);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.bottomMargin = Math.round(24 * density);
        avatar.setLayoutParams(avatarParams);
        GradientDrawable avatarShape = new GradientDrawable();
        avatarShape.setShape(GradientDrawable.OVAL);
        avatarShape.setColor(Color.parseColor("#E6F1EE"));
        avatarShape.setStroke(Math.round(1.5f * density), Color.parseColor("#B7D9D2"));
        avatar.setBackground(avatarShape);

        TextView initialsText = new TextView(this);
        initialsText.setText(copy.initials);
        initialsText.setTextSize(28);
        initialsText.setTypeface(bold);
        initialsText.setTextColor(Color.parseColor("#0F524C"));
        initialsText.setGravity(Gravity.CENTER);
        initialsText.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        avatar.addView(initialsText);
        root.addView(avatar);

        TextView titleText = new TextView(this);
        titleText.setText(copy.heading);
        titleText.setTextSize(25);
        titleText.setTypeface(bold);
        titleText.setLetterSpacing(-0.02f);
        titleText.setTextColor(Color.parseColor("#111827"));
        titleText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = Math.round(10 * density);
        titleText.setLayoutParams(titleParams);
        root.addView(titleText);

        TextView bodyText = new TextView(this);
        bodyText.setText(copy.detail);
        bodyText.setTextSize(15.5f);
        bodyText.setTypeface(regular);
        bodyText.setLineSpacing(5 * density, 1.0f);
        bodyText.setTextColor(Color.parseColor("#4B5563"));
        bodyText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // When a time row follows, the body margin drops to 8 dp because the time row adds its own
        // 4 dp top margin. That gives a 12 dp gap, against 14 dp without the time row.
        bodyParams.bottomMargin = Math.round((copy.timeLabel.isEmpty() ? 14 : 8) * density);
        bodyText.setLayoutParams(bodyParams);
        root.addView(bodyText);

        if (!copy.timeLabel.isEmpty()) {
            TextView timeText = new TextView(this);
            timeText.setText(copy.timeLabel);
            timeText.setTextSize(13.5f);
            timeText.setTypeface(semibold);
            timeText.setTextColor(Color.parseColor("#374151"));
            timeText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            timeParams.topMargin = Math.round(4 * density);
            timeText.setLayoutParams(timeParams);
            root.addView(timeText);
        }

        View spacerBottom = new View(this);
        spacerBottom.setLayoutParams(new LinearLayout.LayoutParams(1, 0, 1.2f));
        root.addView(spacerBottom);

        // Two large round actions (decline = red, join = green)
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        actions.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Each 68 dp circle is centred in a 108 dp column. The 36 dp right margin on the decline
        // column is the only gap between the two columns.
        int actionSize = Math.round(68 * density);
        int columnWidth = Math.round(108 * density);

        LinearLayout declineColumn = new LinearLayout(this);
        declineColumn.setOrientation(LinearLayout.VERTICAL);
        declineColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams declineColumnParams = new LinearLayout.LayoutParams(
                columnWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        declineColumnParams.rightMargin = Math.round(36 * density);
        declineColumn.setLayoutParams(declineColumnParams);

        ImageButton declineButton = new ImageButton(this);
        declineButton.setImageDrawable(createCloseIcon(density));
        declineButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The label doubles as the content description, so accessibility services can announce an
        // action whose button shows only an icon.
        declineButton.setContentDescription(copy.declineLabel);
        GradientDrawable declineShape = new GradientDrawable();
        declineShape.setShape(GradientDrawable.OVAL);
        declineShape.setColor(Color.parseColor("#DC2626"));
        declineButton.setBackground(declineShape);
        declineButton.setElevation(4 * density);
        LinearLayout.LayoutParams declineParams = new LinearLayout.LayoutParams(actionSize, actionSize);
        declineParams.bottomMargin = Math.round(10 * density);
        declineButton.setLayoutParams(declineParams);
        // Decline stops the sound and removes the notification before finishing. The volume keys
        // only silence the ringtone.
        declineButton.setOnClickListener(v -> {
            dismissCallNotificationAndSound();
            finishSafely();
        });
        declineColumn.addView(declineButton);

        TextView declineLabel = new TextView(this);
        declineLabel.setText(copy.declineLabel);
        declineLabel.setTextSize(13.5f);
        declineLabel.setTypeface(semibold);
        declineLabel.setTextColor(Color.parseColor("#374151"));
        declineLabel.setGravity(Gravity.CENTER);
        declineLabel.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        declineColumn.addView(declineLabel);
        actions.addView(declineColumn);

        LinearLayout joinColumn = new LinearLayout(this);
        joinColumn.setOrientation(LinearLayout.VERTICAL);
        joinColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        joinColumn.setLayoutParams(new LinearLayout.LayoutParams(
                columnWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageButton joinButton = new ImageButton(this);
        joinButton.setImageDrawable(createPhoneIcon(density));
        joinButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        joinButton.setContentDescription(copy.joinLabel);
        GradientDrawable joinShape = new GradientDrawable();
        joinShape.setShape(GradientDrawable.OVAL);
        joinShape.setColor(Color.parseColor("#0F766E"));
        joinButton.setBackground(joinShape);
        joinButton.setElevation(6 * density);
        LinearLayout.LayoutParams joinParams = new LinearLayout.LayoutParams(actionSize, actionSize);
        joinParams.bottomMargin = Math.round(10 * density);
        joinButton.setLayoutParams(joinParams);
        // The lambda captures the deeplink already defaulted in onCreate, so Join never passes
        // null.
        joinButton.setOnClickListener(v -> acceptCallAndOpen(deeplink));
        joinColumn.addView(joinButton);

        TextView joinLabel = new TextView(this);
        joinLabel.setText(copy.joinLabel);
        joinLabel.setTextSize(13.5f);
        joinLabel.setTypeface(bold);
        joinLabel.setTextColor(Color.parseColor("#0F766E"));
        joinLabel.setGravity(Gravity.CENTER);
        joinLabel.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        joinColumn.addView(joinLabel);
        actions.addView(joinColumn);

        root.addView(actions);

        // The tree is attached in one call after it is fully built, and the pulse starts only once
        // the join button is part of it.
        setContentView(root);
        startSubtleJoinPulse(joinButton);
    }

    /**
     * Draws an X from two white round-capped strokes. The 24 dp intrinsic size lets CENTER_INSIDE
     * show it at that size inside the larger circle instead of stretching it.
     */
    private Drawable createCloseIcon(float density) {
        int size = Math.round(24 * density);
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.4f * density);
                paint.setStrokeCap(Paint.Cap.ROUND);
            }

            @Override
            public int getIntrinsicWidth() {
                return size;
            }

            @Override
            public int getIntrinsicHeight() {
                return size;
            }

            @Override
            public void draw(Canvas canvas) {
                // The strokes are inset by 24% of the size. For example, a 72 px icon has a pad of
                // 17.28, so both diagonals run from 17.28 to 54.72 on each axis.
                float pad = size * 0.24f;
                canvas.drawLine(pad, pad, size - pad, size - pad, paint);
                canvas.drawLine(size - pad, pad, pad, size - pad, paint);
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                // Translucent because the strokes cover only part of the bounds, and the paint
                // alpha can change.
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Draws a filled white handset glyph with the same 24 dp intrinsic size and alpha and
     * color-filter handling as the close icon.
     */
    private Drawable createPhoneIcon(float density) {
        int size = Math.round(24 * density);
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
            }

            @Override
            public int getIntrinsicWidth() {
                return size;
            }

            @Override
            public int getIntrinsicHeight() {
                return size;
            }

            @Override
            public void draw(Canvas canvas) {
                // The path coordinates are on a 24-unit grid, and scale maps them to the pixel
                // size. For example, a 48 px icon uses scale 2, so the point at 20.01 lands at
                // 40.02. A new Path is built on every draw.
                float scale = size / 24f;
                Path path = new Path();
                path.moveTo(20.01f * scale, 15.38f * scale);
                path.cubicTo(18.78f * scale, 15.38f * scale, 17.59f * scale, 15.18f * scale, 16.48f * scale, 14.82f * scale);
                path.cubicTo(16.13f * scale, 14.70f * scale, 15.74f * scale, 14.79f * scale, 15.47f * scale, 15.06f * scale);
                path.lineTo(13.9f * scale, 17.03f * scale);
                path.cubicTo(11.07f * scale, 15.68f * scale, 8.42f * scale, 13.13f * scale, 7.01f * scale, 10.2f * scale);
                path.lineTo(8.96f * scale, 8.54f * scale);
                path.cubicTo(9.23f * scale, 8.26f * scale, 9.31f * scale, 7.87f * scale, 9.2f * scale, 7.52f * scale);
                path.cubicTo(8.83f * scale, 6.41f * scale, 8.64f * scale, 5.22f * scale, 8.64f * scale, 3.99f * scale);
                path.cubicTo(8.64f * scale, 3.45f * scale, 8.19f * scale, 3.0f * scale, 7.65f * scale, 3.0f * scale);
                path.lineTo(4.19f * scale, 3.0f * scale);
                path.cubicTo(3.65f * scale, 3.0f * scale, 3.0f * scale, 3.24f * scale, 3.0f * scale, 3.99f * scale);
                path.cubicTo(3.0f * scale, 13.28f * scale, 10.73f * scale, 21.0f * scale, 20.01f * scale, 21.0f * scale);
                path.cubicTo(20.72f * scale, 21.0f * scale, 21.0f * scale, 20.37f * scale, 21.0f * scale, 19.82f * scale);
                path.lineTo(21.0f * scale, 16.37f * scale);
                path.cubicTo(21.0f * scale, 15.83f * scale, 20.55f * scale, 15.38f * scale, 20.01f * scale, 15.38f * scale);
                path.close();
                canvas.drawPath(path, paint);
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Scales the join button from 1.0 to 1.06 and back, 850 ms each way, with no end, so one full
     * grow and shrink takes 1.7 s. It is wrapped in a stored AnimatorSet so the exits can cancel
     * it.
     */
    private void startSubtleJoinPulse(View joinCircle) {
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(
                joinCircle,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f));
        pulse.setDuration(850);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setInterpolator(new AccelerateDecelerateInterpolator());

        bottomActionPulseAnimator = new AnimatorSet();
        bottomActionPulseAnimator.play(pulse);
        bottomActionPulseAnimator.start();
    }

    /**
     * Shared by decline and join. It stops the ringtone and cancels the call notification by the
     * id IncomingCallNotifier uses, so neither outlives the screen.
     */
    private void dismissCallNotificationAndSound() {
        CallRingtonePlayer.stop(this);
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(IncomingCallNotifier.CALL_NOTIFICATION_ID);
        }
    }

    /**
     * Join first clears the sound and notification, then opens MainActivity on the deeplink. When
     * the device is locked, it asks the system to unlock first.
     */
    private void acceptCallAndOpen(String deeplink) {
        dismissCallNotificationAndSound();

        // The launch is wrapped in a Runnable so it can run right away or from a keyguard
        // callback. NEW_TASK, CLEAR_TOP and SINGLE_TOP bring an existing MainActivity to the front
        // and hand it this intent instead of stacking a new copy. This screen then finishes.
        Runnable launchMain = () -> {
            Intent launchIntent = new Intent(this, MainActivity.class);
            launchIntent.setAction("OPEN_INCOMING_CALL");
            launchIntent.putExtra(EXTRA_DEEPLINK, deeplink);
            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
            finishSafely();
        };

        // On API 26 and later with the keyguard locked, unlock is requested first. Success, cancel
        // and error all launch, so Join always proceeds. The return stops the direct launch below
        // from running a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissSucceeded() {
                        launchMain.run();
                    }

                    @Override
                    public void onDismissCancelled() {
                        launchMain.run();
                    }

                    @Override
                    public void onDismissError() {
                        launchMain.run();
                    }
                });
                return;
            }
        }

        // Runs when the device is not locked or the API level is below 26, launching without
        // waiting.
        launchMain.run();
    }

    /**
     * The single exit for the timeout, the close broadcast, decline and join, and it can be called
     * more than once. It removes any pending timeout, cancels the pulse once and then nulls it,
     * and calls finish only if the activity is not already finishing.
     */
    private void finishSafely() {
        mainHandler.removeCallbacks(timeoutRunnable);
        if (bottomActionPulseAnimator != null) {
            bottomActionPulseAnimator.cancel();
            bottomActionPulseAnimator = null;
        }
        if (!isFinishing()) finish();
    }

    @Override
    protected void onDestroy() {
        // Repeats the finishSafely cleanup for a destroy that did not come through it. The
        // receiver is unregistered only here, any exception from that call is ignored, and the
        // field is then cleared.
        mainHandler.removeCallbacks(timeoutRunnable);
        if (bottomActionPulseAnimator != null) {
            bottomActionPulseAnimator.cancel();
            bottomActionPulseAnimator = null;
        }
        if (closeReceiver != null) {
            try {
                unregisterReceiver(closeReceiver);
            } catch (Exception ignored) {
            }
            closeReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Immutable holder for the text built by resolveCopy. Every field is non-null, and an empty
     * timeLabel means buildUi shows no time row.
     */
    private static final class ResolvedCopy {
        final String heading;
        final String detail;
        final String timeLabel;
        final String initials;
        final String declineLabel;
        final String joinLabel;

        ResolvedCopy(
                String heading,
                String detail,
                String timeLabel,
                String initials,
                String declineLabel,
                String joinLabel) {
            this.heading = heading;
            this.detail = detail;
            this.timeLabel = timeLabel;
            this.initials = initials;
            this.declineLabel = declineLabel;
            this.joinLabel = joinLabel;
        }
    }
}
