#!/usr/bin/env bash
# Compile-check for work in progress: compiles main sources, stubs and generated R into a private
# temp dir (no Maven, no shared target/ writes). Usage: bash tools/check.sh [grep-pattern]
set -u
cd "$(dirname "$0")/.."
L=target/checklib
CP=$(tr -d '\n' < target/cp-raw.txt | tr ':' '\n' | grep '\.jar$' | paste -sd:):$(ls $L/jars/*.jar | paste -sd:)
GEN=$(mktemp -d)
mkdir -p $GEN/r
# every unpacked AAR/apklib res after the app's (the app theme's parent Theme.AppCompat comes from appcompat's res)
RES_S=""; for d in $L/x/*; do [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ] && RES_S="$RES_S -S $d/res"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES_S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages edu.evbetra.library:com.handmark.pulltorefresh.library -J $GEN/r >$GEN/aapt.log 2>&1 || { echo "aapt failed (R not generated):"; head -20 $GEN/aapt.log; }
OUT=$(mktemp -d)
find src/main/java stubs/libs $L/apklib-src $GEN/r -name '*.java' 2>/dev/null > $GEN/files
javac -nowarn -Xmaxerrs 5000 -encoding UTF-8 --release 8 -proc:none -d $OUT -cp "$CP" @$GEN/files > $GEN/javac.log 2>&1
rc=$?
if [ $# -gt 0 ]; then grep -A3 -E "$1" $GEN/javac.log; else cat $GEN/javac.log; fi
grep -E '^[0-9]+ errors?$' $GEN/javac.log
rm -rf $OUT $GEN
exit $rc
