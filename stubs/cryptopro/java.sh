#!/usr/bin/env bash
# Runs a tool of the CryptoPro JCP stand-in with its classpath (built once):
#   stubs/cryptopro/java.sh stubs.cryptopro.HDImageStore <alias> <password> <256|512> "<subject DN>"
#     makes a GOST R 34.10-2012 key container with a self-signed certificate in $HDIMAGE
#     (default: hdimage/ at the project root, the folder pb-services.properties names);
#   stubs/cryptopro/java.sh stubs.cryptopro.TspServer <port>
#     serves the time-stamp (TSP) stand-in at http://localhost:<port>/.
set -euo pipefail
root="$(cd "$(dirname "$0")/../.." && pwd)"
cd "$root"
[ -f stubs/cryptopro/target/classpath.txt ] || { mvn -B -q install -DskipTests -pl stubs/cryptopro -am \
    && mvn -B -q -pl stubs/cryptopro dependency:build-classpath -Dmdep.outputFile=target/classpath.txt; }
exec java -Dcryptopro.hdimage.dir="${HDIMAGE:-$root/hdimage}" \
    -cp "stubs/cryptopro/target/classes:$(cat stubs/cryptopro/target/classpath.txt)" "$@"
