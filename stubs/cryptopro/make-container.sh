#!/usr/bin/env bash
# Creates a key container of the CryptoPro JCP stand-in (HDImageStore): a GOST R 34.10-2012 key
# (256 or 512 bits) with a self-signed certificate, in the folder $HDIMAGE (default: hdimage/ at
# the project root, the folder pb-services.properties names).
# Usage: stubs/cryptopro/make-container.sh <alias> <password> <256|512> "<subject DN>"
set -euo pipefail
root="$(cd "$(dirname "$0")/../.." && pwd)"
cd "$root"
[ -f stubs/cryptopro/target/classpath.txt ] || { mvn -B -q install -DskipTests -pl stubs/cryptopro -am \
    && mvn -B -q -pl stubs/cryptopro dependency:build-classpath -Dmdep.outputFile=target/classpath.txt; }
exec java -Dcryptopro.hdimage.dir="${HDIMAGE:-$root/hdimage}" \
    -cp "stubs/cryptopro/target/classes:$(cat stubs/cryptopro/target/classpath.txt)" stubs.cryptopro.HDImageStore "$@"
