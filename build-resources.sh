#!/usr/bin/env bash
# Builds target/resources.ap_ (the resource table Robolectric loads) from res/ and AndroidManifest.xml with aapt2,
# keeping the ids of the committed R.java, which stays the R the code compiles against. Also makes the stand-in
# backend's TLS key once (below).
set -euo pipefail
mkdir -p target/compiled
awk '/public static final class [a-z]+ \{/ { type = $5 }
     type != "styleable" && /public static final int [A-Za-z0-9_]+ = [0-9]+;/ {
         name = $5; value = $7; sub(/;/, "", value)
         printf "com.zenvilio.seller:%s/%s = 0x%08x\n", type, name, value }' \
    src/main/java/com/zenvilio/seller/R.java > target/stable-ids.txt
rm -f target/compiled/res.zip
aapt2 compile --dir res -o target/compiled/res.zip
aapt2 link -o target/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    -A assets --manifest AndroidManifest.xml --stable-ids target/stable-ids.txt target/compiled/res.zip
# The stand-in backend's TLS key (target/backend.p12) and the trust store that the app's JVM is given
# (-Djavax.net.ssl.trustStore=target/truststore.p12), made once for the backend's host name.
if [ ! -f target/truststore.p12 ]; then
    rm -f target/backend.p12 target/backend.pem
    keytool -genkeypair -keystore target/backend.p12 -storetype PKCS12 -storepass backend -alias backend \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example -ext SAN=dns:backend.example
    keytool -exportcert -keystore target/backend.p12 -storepass backend -alias backend -rfc -file target/backend.pem
    keytool -importcert -noprompt -keystore target/truststore.p12 -storetype PKCS12 -storepass truststore \
        -alias backend -file target/backend.pem
fi
