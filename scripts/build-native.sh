#!/bin/bash
# Builds the stand-in for the scanning SDK's native library (stubs/native/scanning) with the
# machine's gcc. Usage: build-native.sh OUTDIR  -> OUTDIR/libMobileScanningRDK.so
set -e
OUT=${1:?usage: build-native.sh OUTDIR}
cd "$(dirname "$0")/.."
if [ -n "$JAVA_HOME" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
  JDK=$JAVA_HOME
else
  JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -std=gnu99 -Wall -fvisibility=hidden \
  -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$OUT/libMobileScanningRDK.so" stubs/native/scanning/*.c -lm -lpthread
