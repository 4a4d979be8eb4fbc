#!/usr/bin/env bash
# TLS for the API server stand-in (stubs/com/lorvato/server): a self-signed certificate for the four
# hosts the code names, in a PKCS12 key store that the server loads from its class path, and a trust
# store holding that certificate for the JVM that runs the app (-Djavax.net.ssl.trustStore, see
# pom.xml and the README). Run by Maven at generate-resources; keeps stores that exist already.
set -euo pipefail
cd "$(dirname "$0")/.."
keys=target/classes/com/lorvato/server/keystore.p12
trust=target/stub-server/truststore.p12
if [ -f "$keys" ] && [ -f "$trust" ]; then
  exit 0
fi
mkdir -p "$(dirname "$keys")" "$(dirname "$trust")"
rm -f "$keys" "$trust" target/stub-server/api.cer
keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api2.ministry.example, O=Stand-in for the app's backend" \
  -ext "SAN=dns:api2.ministry.example,dns:api2.sermonapp.example,dns:api2.store.example,dns:wv.sampleapp.example" \
  -storetype PKCS12 -keystore "$keys" -storepass changeit -keypass changeit
keytool -exportcert -alias api -keystore "$keys" -storetype PKCS12 -storepass changeit -rfc -file target/stub-server/api.cer
keytool -importcert -noprompt -alias api -file target/stub-server/api.cer \
  -storetype PKCS12 -keystore "$trust" -storepass changeit
