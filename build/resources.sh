#!/bin/bash
# Unpacks the AARs that Maven copied (classes.jar and res/), then runs Debian's aapt:
# R.java for the app and for each library package with resources, and the resource package
# (target/app.ap_) that Robolectric loads.
set -e
T=$(realpath -m "${1:-target}")
rm -rf $T/aars && mkdir -p $T/aars $T/classes $T/generated-sources/r
for a in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$a" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "$d/classes.jar")
done
res=() pkgs=()
for d in $T/aars/*/; do
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F $T/app.ap_
