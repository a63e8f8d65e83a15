#!/usr/bin/env bash
# Makes the stand-in server's TLS key, target/standin/server.p12 (its certificate names every host
# in stubs/server/hosts, and 127.0.0.1), and the trust store that the tests' JVM is given,
# target/standin/trust.p12. Run by Maven (generate-test-resources); does nothing when both are
# newer than the hosts file. Password of both: "standin".
set -euo pipefail
cd "$(dirname "$0")/../.."
OUT=target/standin
HOSTS=stubs/server/hosts
PASS=standin
if [ -f $OUT/trust.p12 ] && [ $OUT/trust.p12 -nt $HOSTS ] && [ $OUT/server.p12 -nt $HOSTS ]; then exit 0; fi
rm -rf $OUT
mkdir -p $OUT
san=$(awk '!/^#/ && NF >= 2 { printf "dns:%s,", $2 }' $HOSTS)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
  -ext "SAN=${san}ip:127.0.0.1" -keystore $OUT/server.p12 -storetype PKCS12 -storepass $PASS -keypass $PASS
keytool -exportcert -rfc -alias standin -keystore $OUT/server.p12 -storepass $PASS -file $OUT/server.crt
keytool -importcert -noprompt -alias standin -file $OUT/server.crt -keystore $OUT/trust.p12 \
  -storetype PKCS12 -storepass $PASS
