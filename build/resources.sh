#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the AARs are copied into target/aars and target/test-aars:
# unpacks them, puts each AAR's classes.jar on the class path (target/classes, target/test-classes), builds R and the resource
# package with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
for f in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
    rm -rf "${f%.aar}" && unzip -qo "$f" -d "${f%.aar}"
done
for a in "$t"/aars/*/; do
    [ -f "$a/classes.jar" ] && (cd "$t/classes" && unzip -qo "$a/classes.jar" -x 'META-INF/*')
    [ -d "$a/res" ] && res+=(-S "$a/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$a/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for a in "$t"/test-aars/*/; do
    (cd "$t/test-classes" && unzip -qo "$a/classes.jar" -x 'META-INF/*')
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.sysato.singledosingpump
PROPS
