# Stands in for AGP (none here): puts each AAR's classes on the class path and makes R with Debian's aapt.
set -e
cd target
mkdir -p x classes gen test-classes/com/android/tools
for a in aar/*.aar; do
  d=x/$(basename $a .aar); rm -rf $d; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  if [ -s $d/R.txt ]; then
    P=$P:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-); S="$S -S $d/res"
    # aapt 10 knows neither <id> tags nor android:lStar
    sed -i 's/<id /<item type="id" /; /android:lStar/d' $d/res/values*/*.xml
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/../src/main/AndroidManifest.xml $PWD/app.apk \
  > test-classes/com/android/tools/test_config.properties
