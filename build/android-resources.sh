#!/usr/bin/env bash
# Puts the AARs' classes on the class path, and compiles the app's, Capacitor's and the AARs'
# resources with Debian's aapt into the resource APK that Robolectric reads, writing R for each package.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
rm -rf "$out/aar" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/assets" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
res=() packages=(com.getcapacitor.android)
for aar in "$out"/aars/*.aar "$out"/test-aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    unzip -qo "$aar" -d "$dir"
    classes="$out/classes"
    [[ "$aar" == "$out/test-aars/"* ]] && classes="$out/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$classes" = "$out/classes" ] && [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="x"/>: the same declaration as an item.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
cp -r "$cap/assets/." src/main/assets/. "$out/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$cap/res" "${res[@]}" -A "$out/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.quatenia.chineselearning
PROPERTIES
