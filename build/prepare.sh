#!/usr/bin/env bash
# Run by Maven before compiling: puts each AAR's classes (copied by Maven into target/aar) into
# target/classes, links src/main/res with the AARs' resources through Debian's aapt into R and a
# resource apk, tells Robolectric where they are, and makes the stand-in server's TLS key.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$t/aar-res/$n"
    # What Debian's aapt (Android 10) can't read in newer libraries' resources.
    find "$t/aar-res/$n" -path '*/values*/*.xml' -exec perl -pi \
      -e 's#<id name="([^"]*)" ?/>#<item type="id" name="$1"/>#g;' \
      -e 's#<attr( format="[^"]*")? name="(android:[^"]*)"( format="[^"]*")?#<attr name="$2"#g' {} +
    find "$t/aar-res/$n" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$t/aar-res/$n")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.jalnoMex
PROPS
if [ ! -f "$t/stub.p12" ]; then
  san=$(awk '!/^#/ && NF>1 {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/hosts)
  keytool -genkeypair -keystore "$t/stub.p12" -storetype PKCS12 -storepass stubpass -keypass stubpass \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" >/dev/null 2>&1
fi
