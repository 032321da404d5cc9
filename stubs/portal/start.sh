#!/usr/bin/env bash
# Starts the stand-in portal and update server (PortalStub.java) on 127.0.0.1:443, making its
# certificate and the trust store that the app's tests use with keytool the first time.
# Alone it runs until stopped; with a command after it, it runs that command and then stops:
#   stubs/portal/start.sh mvn -B test
set -eu
here=$(cd "$(dirname "$0")" && pwd)
tls="$here/.tls"
if [ ! -f "$tls/truststore.p12" ]; then
  rm -rf "$tls"; mkdir -p "$tls"
  keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=portal.example \
    -ext SAN=dns:portal.example,dns:northgate.example -storetype PKCS12 -keystore "$tls/keystore.p12" \
    -storepass changeit -keypass changeit
  keytool -exportcert -alias portal -keystore "$tls/keystore.p12" -storepass changeit -file "$tls/portal.cer"
  keytool -importcert -noprompt -alias portal -file "$tls/portal.cer" -storetype PKCS12 \
    -keystore "$tls/truststore.p12" -storepass changeit
fi
java "$here/PortalStub.java" "$tls/keystore.p12" "$here" &
server=$!
if [ $# -eq 0 ]; then wait $server; exit; fi
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 1 150); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $server 2>/dev/null || { echo "The portal stand-in did not start" >&2; exit 1; }
  sleep 0.2
done
"$@"
