#!/bin/bash
# Unpacks the classes of every AAR into target/classes and compiles src/main/res with Debian's aapt
# into R.java (the app's package and every other R package the code imports) and target/resources.ap_,
# which Robolectric reads through com/android/tools/test_config.properties.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
pk=(com.chaozh.iReaderFree com.draralio.sdk.ui com.draralio.sdk.ylad); S=(-S src/main/res)
for a in $T/aars/*.aar; do n=${a%.aar}; [ -d $n ] || unzip -qo $a -d $n; done
for d in $T/aars/*/; do
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ] && [ -f $d/AndroidManifest.xml ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); pk+=($p); S+=(-S $d/res)
  fi
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${S[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk --extra-packages $extra -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.seltalia.fairyland
P
