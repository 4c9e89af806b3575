#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): puts the classes of the AAR dependencies on the
# class path, merges their resources with src/main/res through Debian's aapt, writes R.java for the
# app and every library package, and tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

unpack() { # $1 aar, $2 classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir="$T/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # exit code 1 is unzip's warning (an empty jar, no manifest to leave out)
            [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || [ $? -le 11 ]; }
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither <id name="x"/> nor format= on android: attrs in a declare-styleable
            find "$dir/res" -name '*.xml' -path '*values*' -exec perl -0pi -e \
                's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g' {} +
        fi
    fi
}
mkdir -p "$T/classes" "$T/test-classes"
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$T/test-classes"; done

RES_ARGS=(-S src/main/res)
PACKAGES=()
for aar in "$T"/aars/main/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES_ARGS+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && PACKAGES+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | grep -vx 'com.lorrelix.social.xjfad' | paste -sd:)

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${RES_ARGS[@]}" "${ASSETS[@]}" -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
    -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lorrelix.social.xjfad
PROPS
