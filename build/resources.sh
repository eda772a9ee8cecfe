#!/bin/bash
# Builds the Android resources with Debian's aapt (v1) for a Maven build:
# unpacks the library AARs (their classes onto the class paths), links src/main/res with the AARs' res into
# target/resources.apk, makes R for the app and each library package, and writes the test_config.properties
# through which Robolectric finds the manifest and the resources.
set -euo pipefail
target=${1:-target}
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
manifest=src/main/AndroidManifest.xml
aar_dir=$target/aar
mkdir -p "$aar_dir" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# 1. Unpack each AAR once; aapt v1 needs four edits on their res.
for scope in main test; do
  [ "$scope" = main ] && classes=$target/classes || classes=$target/test-classes
  for aar in "$target"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    out=$aar_dir/$scope/$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    [ -e "$out/.done" ] && continue
    rm -rf "$out"; mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$classes"
    for jar in "$out"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"; done
    if [ -d "$out/res" ]; then
      find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +
      find "$out/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$out/.done"
  done
done

# 2. Link the resources when the app's res or manifest changed.
apk=$target/resources.apk
if [ ! -e "$apk" ] || [ -n "$(find src/main/res "$manifest" -newer "$apk" 2>/dev/null | head -1)" ]; then
  res_args=(-S src/main/res)
  packages=()
  for out in "$aar_dir"/main/*/; do
    [ -d "$out/res" ] && res_args+=(-S "$out/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    case "$pkg" in ''|androidx.fragment.ktx|com.lorribex.fluid) ;; *) [ -d "$out/res" ] || [ -f "$out/R.txt" ] && packages+=("$pkg");; esac
  done
  rgen=$target/r-gen
  rm -rf "$rgen"; mkdir -p "$rgen"
  aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" "${res_args[@]}" -F "$apk.tmp" -J "$rgen" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
  # The app's R is compiled with the app; the libraries' R classes are compiled here, once per link.
  rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r/com/ixvaza/firehousescheduler"
  mv "$rgen/com/ixvaza/firehousescheduler/R.java" "$target/generated-sources/r/com/ixvaza/firehousescheduler/"
  find "$rgen" -name R.java > "$rgen/sources.txt"
  javac -nowarn -J-Xmx2g -d "$target/classes" @"$rgen/sources.txt"
  mv "$apk.tmp" "$apk"
fi

abs=$(cd "$target" && pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/$manifest
android_resource_apk=$abs/resources.apk
android_custom_package=com.ixvaza.firehousescheduler
EOF
