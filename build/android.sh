#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin does: Capacitor from npm, the AARs' classes on the
# class path, one aapt run over the app's, Capacitor's and the AARs' res, merged assets, and the
# file that tells Robolectric where they are.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci --omit=peer --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res -S $cap/res) packages=com.getcapacitor.android
# Test-only libraries: their classes alone.
for lib in $t/test-libs/*.aar; do unzip -p "$lib" classes.jar > $t/aar/test.jar && unzip -qo $t/aar/test.jar -d $t/test-classes; done
for lib in $t/libs/*; do
    name=$(basename "$lib") dir=$t/aar/${name%.*}
    case $name in
    *.jar) unzip -qo "$lib" -d $t/classes ;;
    *.aar)
        unzip -qo "$lib" -d "$dir"
        unzip -qo "$dir/classes.jar" -d $t/classes
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
        if [ -d "$dir/res" ]; then
            # aapt 1 knows no <id name=".."/> tag, and Android 10 has no android:lStar.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
            res+=(-S "$dir/res")
        fi ;;
    esac
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J $t/generated-sources/r -F $t/resources.ap_
# The app's own R is src/main/java/ru/renrino/app/R.java.
rm -r $t/generated-sources/r/ru/renrino/app
here=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/$t/assets
android_resource_apk=$here/$t/resources.ap_
android_custom_package=ru.renrino.app
PROPS
