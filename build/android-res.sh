#!/bin/bash
# Puts the androidx/butterknife AARs' classes on the class path and links the resources with Debian's aapt:
# writes com.evvavia.R, com.garrevan.base.R, com.garrevan.baseapp.R and the libraries' R (final ids), the resource
# package target/resources.ap_ and Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r && mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES="-S src/main/res"; PKGS="com.garrevan.base:com.garrevan.baseapp"
for a in $T/aars/*.aar; do
  d=$T/aar-x/$(basename $a .aar); mkdir -p $d; (cd $d && unzip -qo ../../../$a)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../aar-x/$(basename $d)/classes.jar)
  if [ -d $d/res ]; then
    find $d/res -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES="$RES -S $d/res"; PKGS="$PKGS:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $PKGS -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.evvavia
P
