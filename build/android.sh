#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin at generate-sources):
# unpacks the AAR dependencies (classes onto the class path, res for aapt), runs Debian's aapt
# over the app's and the libraries' resources, compiles the generated R classes once, and writes
# the test_config.properties from which Robolectric loads the manifest and the resource package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.telcoswitch.callswitchcommunicator6
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes"  "$T/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 10 rejects three things that newer library resources hold.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g' {} +
        find "$dir/res" -path '*/values*/*.xml' -exec perl -pi -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g; s#(<attr name="android:[^"]*") format="[^"]*"#$1#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
for aar in "$T"/test-aars/*.aar; do
    unzip -q -o -p "$aar" classes.jar > "$T/test-classes.jar" && unzip -q -o "$T/test-classes.jar" -d "$T/test-classes"
done
rm -f "$T/test-classes.jar"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# The app's assets (data files the screens read) go into the resource package too.
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" "${asset_args[@]}" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

# The R sources are large: compiled here once, so kotlinc and javac only read the classes.
find "$T/generated-sources/r" -name '*.java' > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
