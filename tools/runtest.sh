#!/usr/bin/env bash
# Runs chosen Robolectric test classes outside Maven, for several developers at once: after one
# `mvn test-compile` (which unpacks the libraries), it runs aapt and javac over the current main,
# stub and test sources into a private temp dir and runs JUnit there. Usage:
#   bash tools/runtest.sh edu.evbetra.wrongbook.SomeTest [more classes]
set -u
cd "$(dirname "$0")/.."
T=$PWD/target
OUT=$(mktemp -d)
trap 'rm -rf $OUT' EXIT
S_ARGS=(-S src/main/res)
PKGS=edu.evbetra.library
for d in $T/aar-exploded/*; do
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ] || [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && S_ARGS+=(-S "$d/res")
    PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
mkdir -p $OUT/gen $OUT/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $PKGS -J $OUT/gen -F $OUT/resources.ap_ || exit 1
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=edu.evbetra.wrongbook\n' \
  "$PWD/src/main/AndroidManifest.xml" "$OUT/resources.ap_" > $OUT/classes/com/android/tools/test_config.properties
cp src/test/resources/robolectric.properties $OUT/classes/
CP=$(tr -d '\n' < $T/cp-raw.txt | tr ':' '\n' | grep '\.jar$' | paste -sd:):$T/classes:$T/test-aar-classes
find src/main/java stubs/libs src/test/java $T/generated-sources/apklib $OUT/gen -name '*.java' > $OUT/files
javac -nowarn -encoding UTF-8 --release 8 -proc:none -d $OUT/classes -cp "$CP" @$OUT/files 2>&1 | grep -v '^Note:' 
[ "${PIPESTATUS[0]}" = 0 ] || exit 1
java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local=$HOME/.m2/repository -Djava.library.path=$T/native \
  -Djdk.net.hosts.file=$PWD/stubs/server/hosts -Djavax.net.ssl.trustStore=$PWD/stubs/server/target/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 -Dstub.server.out=$PWD/stubs/server/target \
  -cp "$OUT/classes:$CP" org.junit.runner.JUnitCore "$@"
