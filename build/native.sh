#!/bin/bash
# Builds the native engine stand-in (stubs/rtcc/*.c) into target/native/libRtcc.so for this machine.
set -e
mkdir -p target/native
ls stubs/rtcc/*.c >/dev/null 2>&1 || exit 0
J=${JAVA_HOME:-$(dirname $(dirname $(readlink -f $(which javac))))}
gcc -shared -fPIC -O2 -I$J/include -I$J/include/linux -o target/native/libRtcc.so stubs/rtcc/*.c -lpthread
