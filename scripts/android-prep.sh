#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar: their classes go into
# target/classes, their res/ and packages go to Debian's aapt, which makes R (for the package
# that the sources import it from, and for every AAR's package) and target/resources.ap_.
# Usage: scripts/android-prep.sh <R package> [output dir for R, default target/generated-sources/r]
set -e
cd "$(dirname "$0")/.."
RPKG=$1
OUT=${2:-target/generated-sources/r}
X=target/aar-x
mkdir -p "$X" target/classes "$OUT"
RES=()
PKGS=com.zaltero.mobile.pdf.lite:com.sohu.news.steamer.core
for a in target/aar/*.aar; do
  n=$(basename "$a" .aar)
  d=$X/$n
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then
      unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
    fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$OUT" -F target/resources.ap_ \
  --custom-package "$RPKG" --extra-packages "$PKGS"
