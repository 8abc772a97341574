# Run by Maven at generate-sources: puts the classes of the AARs in target/aar on the class path
# (target/classes), links the app's and the libraries' resources with aapt2 into R sources and
# target/resources.ap_, and tells Robolectric where they are.
set -e
T=$PWD/target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
LIBS= ASSETS= PACKAGES=
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$d.flat.zip"
    LIBS="$LIBS -R $d.flat.zip"
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
  [ -d "$d/assets" ] && ASSETS="$ASSETS -A $d/assets"
done
rm -rf "$T/classes/META-INF"
aapt2 compile --dir src/main/res -o "$T/app.flat.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  $LIBS -R "$T/app.flat.zip" --auto-add-overlay $ASSETS --java "$T/generated-sources/r" \
  --extra-packages "${PACKAGES#:}" -o "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zalriro.livebettinggoal\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
