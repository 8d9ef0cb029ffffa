#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase initialize) after maven-dependency-plugin copied every AAR to target/aars.
#  1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes, androidx.test ones into target/test-classes;
#  2. links src/main/res and the libraries' res/ with Debian's aapt against framework-res.apk into
#     target/android/resources.ap_ and writes the R classes of the libraries (androidx.media3.ui, ...) to
#     target/generated-sources/aapt; com.jaltenia.R and androidx.recyclerview.R are the committed ones, never generated;
#  3. writes com/android/tools/test_config.properties so Robolectric loads that manifest and resource apk.
set -euo pipefail
base=$1
target=$2
aars=$target/aars
extract=$target/aar-extract
android=$target/android
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aar-setup: aapt missing (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$framework" ] || { echo "aar-setup: $framework missing (apt-get install -y android-framework-res)" >&2; exit 1; }

rm -rf "$extract" "$android" "$gen"
mkdir -p "$extract" "$android/assets" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=()
extra=
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$extract/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  case "$name" in
    androidx.test.*) out=$target/test-classes ;;
    *) out=$target/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null
  done
  # the libraries' resources are linked and their R classes generated (their classes use them: androidx.core.R,
  # androidx.media3.ui.R, ...), except androidx.recyclerview, whose R.java is committed in src/main/java
  case "$name" in
    androidx.test.*|androidx.recyclerview.*) ;;
    *)
      if [ -d "$dir/res" ]; then
        # Debian's aapt knows <item type="id"> but not the newer <id> tag
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        # android:lStar (API 31) is not in Debian's framework-res: dropped, its index aliased to app:lStar below
        find "$dir/res" -name '*.xml' -exec sed -i -E -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
        res_dirs+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ "$pkg" != androidx.media3.ui ] && extra="${extra:+$extra:}$pkg"
      fi ;;
  esac
done

# aapt has no manifest placeholders: ${applicationId} is filled in as Gradle would
sed 's/\${applicationId}/com.jaltenia/g' "$base/src/main/AndroidManifest.xml" > "$android/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay \
  -M "$android/AndroidManifest.xml" \
  -I "$framework" \
  -S "$base/src/main/res" "${res_dirs[@]}" \
  -A "$android/assets" \
  -J "$gen" \
  --custom-package androidx.media3.ui \
  --extra-packages "$extra" \
  -F "$android/resources.ap_"

find "$gen" -name R.java -exec sed -i -E \
  's/^([[:space:]]*)public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' {} +

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$android/AndroidManifest.xml
android_merged_assets=$android/assets
android_resource_apk=$android/resources.ap_
android_custom_package=com.jaltenia
PROPS
echo "aar-setup: $(ls "$aars" | wc -l) AARs unpacked, resources linked into $android/resources.ap_"
