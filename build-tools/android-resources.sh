#!/usr/bin/env bash
# Build step (run by the pom at initialize): puts the AARs' classes on the class path, builds the
# resource table and the libraries' R classes with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
base="$1"; target="$2"
aars="$target/aar"; x="$target/aar-x"; gen="$target/generated-sources/r"
mkdir -p "$x" "$target/classes" "$gen"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); d="$x/$name"
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" 'classes.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$target/classes" || [ $? -eq 11 ]
  if [ -d "$d/res" ]; then
    # aapt (v1) reads neither <id name=".."/> nor android:lStar (API 31).
    find "$d/res" -path '*values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g'
    find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E 's# android:lStar="[^"]*"##g'
  fi
  touch "$d/.done"
done
res=(-S "$base/src/main/res"); pkgs=()
for d in "$x"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$target/resources.ap_"
# The app keeps its own R.java (first commit) with the same ids, pinned by res/values/public.xml.
rm -f "$gen/com/evnomex/client/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.evnomex.client
PROPS
