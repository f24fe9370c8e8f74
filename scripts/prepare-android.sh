#!/usr/bin/env bash
# Prepares what the Maven build can't do itself: fetches the Android libraries (AARs), puts their
# classes into target/android/android-libs.jar, and runs Debian's aapt over the app's res and every
# library's res, giving the R classes (compiled into that jar), a resources apk and the
# test_config.properties that Robolectric reads. Run it from the project's root before mvn.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out"
mkdir -p "$out/aars" "$out/libs" "$out/classes" "$out/test-classes" "$out/r"

mvn -q -B -f scripts/android-libs.pom.xml dependency:copy-dependencies \
  -Dmdep.prependGroupId=true -DoutputDirectory="$PWD/$out/aars"

res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  lib="$out/libs/$name"
  mkdir -p "$lib"
  unzip -q -o "$aar" -d "$lib"
  # androidx.test's classes are for the tests only
  classes="$out/classes"
  case "$name" in androidx.test.*) classes="$out/test-classes" ;; esac
  for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes"
  done
  if [ -d "$lib/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor a format on an android: attr
    find "$lib/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
    res_args+=(-S "$lib/res")
  fi
  if [ -s "$lib/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$out/r" --extra-packages "$extra" \
  -F "$out/resources.apk"
javac -J-Xmx4g -nowarn -d "$out/classes" $(find "$out/r" -name R.java)
rm -f "$out"/classes/META-INF/MANIFEST.MF "$out"/test-classes/META-INF/MANIFEST.MF
jar cf "$out/android-libs.jar" -C "$out/classes" .
jar cf "$out/test-libs.jar" -C "$out/test-classes" .

config="$out/test-config/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$PWD/$out/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lorvavo.engineering.mukku.keymemo
EOF
