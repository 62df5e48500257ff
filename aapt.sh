#!/usr/bin/env bash
# Puts each AAR's classes on the class paths and makes R and the resource apk with Debian's aapt.
# Run by Maven (generate-sources) after the AARs are copied to target/aar/{main,test}.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/aar-res $t/generated-sources/r
res=(); pkgs=()
for kind in main test; do
  dest=$t/classes; [ $kind = test ] && dest=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    name=$(basename "$aar" .aar); out=$t/aar-res/$name
    rm -rf "$out"; mkdir -p "$out"
    unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$out" 2>/dev/null || true
    [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d $dest
    if [ $kind = main ] && [ -n "$(ls -A "$out/res" 2>/dev/null)" ]; then
      res+=(-S "$out/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.apk
