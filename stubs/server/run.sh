#!/usr/bin/env bash
# Builds and starts the stand-in server (StandInServer.java: the app's server, its image CDN and the
# Qiniu upload service, for local runs and tests). JDK 17 only.
#   stubs/server/run.sh [--port-https N] [--port-http N] [--data-dir DIR] [--latest-name 1.1 --apk FILE ...]
#   stubs/server/run.sh --prepare     only compile and make the certificate and trust store, then exit
# Output goes to $STUB_SERVER_OUT (default stubs/server/target/):
#   server.p12      key and self-signed certificate (PKCS12, password changeit), names from ./hosts
#   truststore.p12  that certificate alone, for -Djavax.net.ssl.trustStore=... (PKCS12, changeit)
#   classes/, data/ (default --data-dir; later options override it)
# The app's JVM also needs -Djdk.net.hosts.file=stubs/server/hosts.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="${STUB_SERVER_OUT:-$here/target}"
pass=changeit
mkdir -p "$out/classes"

if [ ! -f "$out/server.p12" ]; then
  san=$(awk '!/^#/ && NF >= 2 { printf "dns:%s,", $2 }' "$here/hosts")
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=www.service.example, O=Stand-in server" -ext "SAN=${san}ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pass" -keypass "$pass" >/dev/null
  rm -f "$out/truststore.p12"
fi
if [ ! -f "$out/truststore.p12" ]; then
  keytool -exportcert -rfc -alias stand-in -keystore "$out/server.p12" -storepass "$pass" -file "$out/server.crt" >/dev/null
  keytool -importcert -noprompt -alias stand-in -file "$out/server.crt" \
    -storetype PKCS12 -keystore "$out/truststore.p12" -storepass "$pass" >/dev/null
fi

javac -encoding UTF-8 -d "$out/classes" "$here"/*.java
if [ "${1:-}" = "--prepare" ]; then
  echo "Prepared: $out/truststore.p12"
  exit 0
fi
exec java -cp "$out/classes" StandInServer --keystore "$out/server.p12" --storepass "$pass" \
  --questions "$here/questions.tsv" --data-dir "$out/data" "$@"
