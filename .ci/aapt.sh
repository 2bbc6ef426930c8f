# Makes R for the app and every library AAR with Debian's aapt, and unpacks the AARs' classes (run by the pom).
set -e
T=target
rm -rf $T/x; mkdir -p $T/x $T/classes $T/test-classes/com/android/tools
for a in $T/aars/*.aar; do n=$(basename $a .aar); mkdir -p $T/x/$n; unzip -q -o $a -d $T/x/$n; unzip -q -o $T/x/$n/classes.jar -d $T/classes; for j in $T/x/$n/libs/*.jar; do [ -f "$j" ] && unzip -q -o $j -d $T/classes; done; done
find $T/x -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"( /|/)>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"></id>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"/>##g' {} +
S=""; PK=""; for d in $T/x/*; do if [ -d $d/res ] && [ "$(ls $d/res)" ]; then S="$S -S $d/res"; fi; p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2); PK="$PK:$p"; done
PK=$(echo $PK | tr ':' '\n' | sort -u | grep . | tr '\n' ':' | sed 's/:$//')
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay --extra-packages $PK -I /usr/share/android-framework-res/framework-res.apk -F $T/res.ap_
# the framework has no android:lStar (API 31): its index is the lStar one of the library
find $T/generated-sources/r -name R.java -exec sed -i -E 's#^( *public static (final )?int) ColorStateListItem_lStar( *= *[0-9]+;)#&\n\1 ColorStateListItem_android_lStar\3#' {} +
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/res.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welvetro.access
EOT
