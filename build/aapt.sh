#!/usr/bin/env bash
# Unpacks each AAR that Maven copied: its classes go into target/classes (on the compile and test
# class path). Then makes R for the app and for every AAR, compiled into target/classes too, and the
# resource package (.ap_) that Robolectric loads, with Debian's aapt (aapt 1). Called by the Maven
# build with the target folder.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/r"
libres="$target/aar-res"
rm -rf "$gen" "$libres" "$target/aars"
mkdir -p "$gen" "$libres" "$target/classes" "$target/aars"

for file in "$target"/aar-files/*.aar; do
  dir="$target/aars/$(basename "$file" .aar)"
  unzip -q -o "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
done

args=()
packages=()
for aar in "$target"/aars/*/; do
  name="$(basename "$aar")"
  [ -d "$aar/res" ] || continue
  [ -n "$(ls -A "$aar/res")" ] || continue
  cp -r "$aar/res" "$libres/$name"
  # aapt 1 can't read these forms of newer library resources
  find "$libres/$name" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  find "$libres/$name" -path '*/values*' -name '*.xml' -exec sed -i \
    -e '/<attr name="android:lStar"\/>/d' \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" name="android:\([^"]*\)"/<attr name="android:\1"/g' \
    -e 's/<attr name="android:\([^"]*\)" format="[^"]*"/<attr name="android:\1"/g' {} +
  args+=(-S "$libres/$name")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${args[@]}" -A "$base/src/main/assets" --auto-add-overlay --extra-packages "$extra" \
  -I "$framework" -F "$target/resources.ap_"

# core reads android:lStar (API 31), which aapt 1 doesn't know: it reads the library's own lStar
find "$gen" -name R.java -exec sed -i \
  's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +

# R is compiled here, so that Kotlin finds it as classes beside the libraries' own
find "$gen" -name '*.java' > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$target/r-sources.txt"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.obnerex.community
PROPS
