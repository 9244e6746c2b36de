#!/bin/bash
# Builds each stubs/native/<name>.c into <out>/lib<name>.so for this machine (x86 or Arm).
# These are stand-ins for the media library's native codec/tool libraries (see README).
set -e
out=${1:-target/native}; mkdir -p "$out"
here=$(cd "$(dirname "$0")" && pwd)
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
for c in "$here"/*.c; do
  [ -e "$c" ] || continue
  n=$(basename "$c" .c)
  libs=$(sed -n 's|^// LIBS: *||p' "$c")
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$n.so" "$c" $libs
done
