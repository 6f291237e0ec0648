#!/bin/sh
# Builds libTXDTool.so (the native side of com.ixrorix.txdw.engine.A_2) into the folder given.
# Needs g++, a JDK, libsquish-dev and android-libetc1-dev (libETC1 lies in android/ subfolders).
# Usage: sh src/main/cpp/build.sh <output folder>
set -e
out=${1:?usage: build.sh <output folder>}
here=$(dirname "$0")
stubs=$here/../../../stubs
[ -n "$JAVA_HOME" ] || JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
lib=/usr/lib/$(gcc -print-multiarch)
mkdir -p "$out"
g++ -shared -fPIC -O2 -o "$out/libTXDTool.so" \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I/usr/include/android/ETC1 \
    -I"$stubs/pvrtc" -I"$stubs/atc" \
    "$here/txdtool.cpp" -x c "$stubs/pvrtc/pvrtc.c" "$stubs/atc/atc.c" \
    -L"$lib/android" -Wl,-rpath,"$lib/android" -lETC1 -lsquish
