#!/usr/bin/env bash
# Unpacks AAR classes next to the project's classes, compiles res/ with aapt into a resource APK,
# and compiles the library R classes. Called by Maven (antrun) in generate-sources; arg 1 = target dir.
set -euo pipefail
T=${1:-target}; B=$(cd "$(dirname "$0")" && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aapt-gen"; mkdir -p "$T/classes" "$T/test-classes" "$T/aapt-gen"
pkgs=(); resdirs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aars/$scope/*.aar; do
    d=$T/aar/$scope/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi; done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && resdirs+=(-S "$d/res")
  done
done
# aapt1 predates some aapt2-only syntax used by current AARs: patch the extracted copies.
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
# android:lStar (API 31) is unknown to the API 29 framework-res that aapt links against.
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
# aapt and Robolectric read a copy of the manifest: without android:dataExtractionRules (API 31, unknown
# to aapt's API 29 framework-res), and with the empty ComponentActivity that Compose UI tests host their
# content in (what ui-test-manifest adds to a Gradle test build).
mkdir -p "$T/aapt-manifest"
sed -e '/android:dataExtractionRules=/d' \
  -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$B/src/main/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt-manifest/AndroidManifest.xml" -S "$B/src/main/res" "${resdirs[@]}" \
  -I "$FRAMEWORK" -J "$T/aapt-gen" --extra-packages "$extra" -F "$T/resources.ap_"
# The app's own R.java is committed; keep only the library R classes.
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
rm -f "$T/aapt-gen/${app_pkg//.//}/R.java"
javac -nowarn -d "$T/classes" $(find "$T/aapt-gen" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/aapt-manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$app_pkg
PROPS
# Self-signed TLS material for tests against a local HTTPS server (server keystore and client trust store).
[ -f "$T/test-tls.p12" ] || keytool -genkeypair -noprompt -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost -storetype PKCS12 -keystore "$T/test-tls.p12" \
  -storepass changeit -keypass changeit
