#!/usr/bin/env bash
# Puts the Android libraries that Maven fetched (target/libs, target/test-libs) on the class paths
# and packages the resources with Debian's aapt: target/resources.ap_ for the app, and
# target/test-resources.ap_, the same with src/test/assets laid over, for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/assets" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/assets/main"

unpack() { # library, class folder
    local lib=$1 out=$2 dir
    if [[ $lib == *.aar ]]; then
        dir=$T/aar/$(basename "$lib" .aar)
        unzip -qo "$lib" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        # aapt v1 reads ids in values only as <item type="id">.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                sed -i 's|<id name=|<item type="id" name=|g; s|</id>|</item>|g' {} +
        fi
    else
        unzip -qo "$lib" -d "$out"
    fi
}
for lib in "$T"/libs/*; do unpack "$lib" "$T/classes"; done
for lib in "$T"/test-libs/*; do unpack "$lib" "$T/test-classes"; done
for out in "$T/classes" "$T/test-classes"; do
    find "$out" -name module-info.class -delete
    rm -rf "$out/META-INF/versions" "$out/META-INF/MANIFEST.MF"
done

# android:lStar (API 31) is missing from Debian's framework-res (API 29): a one-attribute package
# named android supplies it.
mkdir -p "$T/lstar/res/values"
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
cat > "$T/lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x0101064b"/>
</resources>
XML
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"

# Resource folders in priority order, and the packages that get an R of their own.
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for dir in "$T"/aar/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then
        packages+=":$package"
    fi
done

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/main/"
cp -r "$T/assets/main" "$T/assets/test"
cp -r src/test/assets/. "$T/assets/test/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$FRAMEWORK" -I "$T/lstar.apk" -A "$T/assets/main" -J "$T/generated-sources/aapt" \
    -F "$T/resources.ap_" --extra-packages "$packages" 2>&1 | { grep -v "ResourceType W" || true; }
# The app's own R is the hand-kept src/main/java/com/sollator/chikitsalink/R.java.
rm "$T/generated-sources/aapt/com/sollator/chikitsalink/R.java"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$FRAMEWORK" -I "$T/lstar.apk" -A "$T/assets/test" -F "$T/test-resources.ap_" \
    2>&1 | { grep -v "ResourceType W" || true; }
