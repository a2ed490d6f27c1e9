#!/bin/bash
# Unpacks the AARs Maven copied to target/aar, links src/main/res with their resources (and the app's
# assets with theirs) by aapt and generates R for the app and every library package.
set -e
T=target; A=$T/aar
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
extra=(); res=()
for f in $A/*.aar; do
  n=$(basename $f .aar); d=$A/$n
  rm -rf $d; mkdir -p $d; (cd $d && unzip -q -o ../$n.aar)
  case $n in *.monitor|*.espresso-idling-resource) out=$T/test-classes;; *) out=$T/classes;; esac
  [ -f $d/classes.jar ] && (cd $out && unzip -q -o $OLDPWD/$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    res+=(-S $d/res)
    extra+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
for d in $A/*/assets; do [ -d $d ] && assets+=(-A $d); done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" --extra-packages $(IFS=:; echo "${extra[*]}") -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalvaza.niva
P
