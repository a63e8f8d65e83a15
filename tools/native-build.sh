#!/usr/bin/env bash
# Builds the analyzer's native library target/native/libV1Analysis.so with gcc on FFmpeg
# (Debian: libavformat-dev libavcodec-dev libavutil-dev libswscale-dev libswresample-dev), and
# links the FFmpeg libraries that util/SharedObjects loads by name into target/native, so that
# -Djava.library.path=target/native is all a JVM needs. Run by tools/android-build.sh.
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/native
SRC=src/main/c/v1analysis.c
FFMPEG="libavformat libavcodec libswscale libswresample libavutil"
mkdir -p $OUT

if ! command -v gcc >/dev/null || ! pkg-config --exists $FFMPEG 2>/dev/null; then
  echo "WARNING: libV1Analysis not built: needs gcc, pkg-config and the FFmpeg -dev packages" >&2
  exit 0
fi
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
if [ ! -f $OUT/libV1Analysis.so ] || [ $SRC -nt $OUT/libV1Analysis.so ]; then
  gcc -shared -fPIC -O2 -Wall -o $OUT/libV1Analysis.so $SRC -I"$JDK/include" -I"$JDK/include/linux" \
    $(pkg-config --cflags --libs $FFMPEG) -lpthread
fi
# System.loadLibrary("avutil") looks for libavutil.so: point it at the library the linker uses.
for lib in avutil swresample avcodec avformat; do
  so=$(gcc -print-file-name=lib$lib.so)
  [ -e "$so" ] && ln -sf "$(readlink -f "$so")" $OUT/lib$lib.so
done
