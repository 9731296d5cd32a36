#!/usr/bin/env bash
# The Android part of the build, run by Maven before compiling:
# unpacks the AARs' classes onto the class path, links the resources with aapt (for Robolectric's binary
# resource mode and the AARs' R classes), and gathers the main sources listed in the sources file.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
list=$2
aars=$out/aars
res=$out/aar-res
gen=$out/gen
[ -d "$out/aar-classes" ] || rm -rf "$res"
mkdir -p "$out/aar-classes" "$res" "$gen"

packages=()
resdirs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$res/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -d "$out/aar-classes" || [ $? = 11 ]; }
    done
    # Debian's aapt reads no aapt2-only <id> tag: write it as an id item
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# every build starts from the AARs' classes alone: nothing stale of an earlier build is compiled against
rm -rf "$out/classes" "$out/test-classes" && cp -r "$out/aar-classes" "$out/classes"
mkdir -p "$out/test-classes/com/android/tools"

manifest=$root/src/main/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$manifest" -S "${ANDROID_RES:-$root/src/main/res}" "${resdirs[@]}" $([ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets") \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$out/resources.ap_" -J "$gen"
# the committed R classes of this project stay the ones compiled
rm -f "$gen/com/synotor/sdk/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.synotor.sdk
EOF

# the listed sources: main ones (src/main/java/...) and test ones (src/test/java/..., stubs/src/..., example/src/...)
rm -rf "$out/src" "$out/test-src" && mkdir -p "$out/src" "$out/test-src"
(cd "$root" && grep -v '^\s*\(#\|$\)' "$list") | while read -r f; do
  case $f in
    src/main/java/*) dest=$out/src/${f#src/main/java/} ;;
    src/test/java/*) dest=$out/test-src/${f#src/test/java/} ;;
    */src/*) dest=$out/test-src/${f#*/src/} ;;
    *) echo "not a source path: $f" >&2; exit 1 ;;
  esac
  mkdir -p "$(dirname "$dest")" && cp "$root/$f" "$dest"
done
