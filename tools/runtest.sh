#!/usr/bin/env bash
# Runs chosen Robolectric test classes outside Maven (after one `mvn test-compile`), compiling the
# test sources into a private temp dir, so several can run at once. Usage:
#   bash tools/runtest.sh edu.evbetra.wrongbook.SomeTest [more classes]
set -u
cd "$(dirname "$0")/.."
T=$PWD/target
CP=$T/classes:$T/test-aar-classes:$(tr -d '\n' < $T/cp-raw.txt | tr ':' '\n' | grep '\.jar$' | paste -sd:)
OUT=$(mktemp -d)
cp -r $T/test-classes/. $OUT/ 2>/dev/null
javac -nowarn -encoding UTF-8 --release 8 -proc:none -d $OUT -cp "$CP" $(find src/test/java -name '*.java') || exit 1
java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local=$HOME/.m2/repository -Djava.library.path=$T/native \
  -Djdk.net.hosts.file=$PWD/stubs/server/hosts -Djavax.net.ssl.trustStore=$T/stub-server/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 -Dstub.server.out=$T/stub-server \
  -cp "$OUT:$CP" org.junit.runner.JUnitCore "$@"
rc=$?
rm -rf $OUT
exit $rc
