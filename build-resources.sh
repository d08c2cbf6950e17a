#!/usr/bin/env bash
# Resource step that Maven runs in generate-sources (no Android Gradle plugin here): unpacks each AAR's
# classes into target/classes, compiles and links all resources with Debian's aapt2 into
# target/resources.ap_, writes R, and tells Robolectric where the resources are.
set -e
t=$PWD/target
rm -rf "$t/flat" "$t/aar-x"
mkdir -p "$t/flat" "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
pkgs=()
libs=()
assets=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$t/classes"; fi
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
        libs+=(-R "$t/flat/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
    if [ -d "$dir/assets" ]; then assets+=(-A "$dir/assets"); fi
done
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    -o "$t/resources.ap_" --java "$t/generated-sources/r" --extra-packages "$extra" --auto-add-overlay \
    "${libs[@]}" "$t/flat/app.zip" "${assets[@]}"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.elvovia.sendfreetextsms
EOF
