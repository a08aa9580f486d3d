#!/usr/bin/env bash
# Build step that Maven runs at generate-sources: puts the classes of the support-library AARs
# (and of Robolectric's androidx.test AARs) on the class paths, has Debian's aapt make R and the
# resource apk that Robolectric loads, and makes the localhost certificate of the stand-in server.
set -euo pipefail
t=target
res=(-S src/main/res)
pkgs=()
rm -rf $t/aar-x
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
unpack() { # aar, class folder
  local d=$t/aar-x/${1#$t/}
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2"
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
}
for a in $(find $t/aar -name '*.aar' | sort); do unpack "$a" $t/classes; done
for a in $(find $t/aar-test -name '*.aar' | sort); do mkdir -p $t/aar-x/test; unzip -qo "$a" classes.jar -d $t/aar-x/test; unzip -qo $t/aar-x/test/classes.jar -x 'META-INF/*' -d $t/test-classes; done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${res[@]}"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=hu.jalvenix.gombos.hazmester
PROPS
rm -f $t/localhost.p12
keytool -genkeypair -keystore $t/localhost.p12 -storetype PKCS12 -storepass changeit -alias localhost \
  -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 2>/dev/null
