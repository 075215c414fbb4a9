#!/usr/bin/env bash
# Starts the licence server's stand-in (LicenceServer.java beside this script) in the background on
# 127.0.0.1, making its own TLS certificate in stubs/tls/ on first use (kept out of target/, which
# `mvn clean` empties while the server runs). Prints the PID on stdout and records it in
# stubs/tls/licence-stub-<port>.pid; stop it with: kill "$(cat stubs/tls/licence-stub-<port>.pid)".
# Usage: stubs/start.sh [port]   (default 8443)
set -euo pipefail
cd "$(dirname "$0")"
port="${1:-8443}"
pass=zimbiz-stub
mkdir -p tls
if [ ! -f tls/trust.p12 ]; then
  rm -f tls/licence-stub.p12 tls/licence-stub.pem
  keytool -genkeypair -alias licence-stub -keyalg RSA -keysize 2048 -validity 365 -storetype PKCS12 \
    -keystore tls/licence-stub.p12 -storepass "$pass" -dname "CN=localhost" -ext san=ip:127.0.0.1,dns:localhost 2>/dev/null
  keytool -exportcert -rfc -alias licence-stub -keystore tls/licence-stub.p12 -storepass "$pass" -file tls/licence-stub.pem 2>/dev/null
  keytool -importcert -noprompt -alias licence-stub -file tls/licence-stub.pem -storetype PKCS12 \
    -keystore tls/trust.p12 -storepass "$pass" 2>/dev/null
fi
pidfile="tls/licence-stub-$port.pid"
if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
  echo "Licence server stand-in already running on port $port" >&2
  cat "$pidfile"
  exit 0
fi
log="tls/licence-stub-$port.log"
nohup java LicenceServer.java "$port" tls/licence-stub.p12 offers.json >"$log" 2>&1 &
pid=$!
echo "$pid" >"$pidfile"
for _ in $(seq 60); do
  grep -q listening "$log" && break
  kill -0 "$pid" 2>/dev/null || { cat "$log" >&2; rm -f "$pidfile"; exit 1; }
  sleep 0.5
done
grep -q listening "$log" || { kill "$pid"; rm -f "$pidfile"; echo "Licence server stand-in did not start; see stubs/$log" >&2; exit 1; }
here="$(pwd)"
echo "Licence server stand-in at https://127.0.0.1:$port (PID $pid). Point the app at it with:" >&2
echo "  -Dzimbiz.licence.server=https://127.0.0.1:$port -Djavax.net.ssl.trustStore=$here/tls/trust.p12 -Djavax.net.ssl.trustStorePassword=$pass" >&2
echo "$pid"
