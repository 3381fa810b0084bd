#!/usr/bin/env bash
# Starts pb-services on Payara Micro at http://localhost:${PORT:-8080}/pb-services with the
# settings of pb-services.properties; builds the WAR and fetches Payara Micro when they are missing.
set -euo pipefail
cd "$(dirname "$0")"
PAYARA=target/payara-micro-6.2025.10.jar
WAR=pb-services/target/pb-services.war
[ -f "$WAR" ] || mvn -B -q package -DskipTests
[ -f "$PAYARA" ] || mvn -B -q -N org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=fish.payara.extras:payara-micro:6.2025.10 -DoutputDirectory=target
export PATH="$PWD/stubs/bin:$PATH"
# Scanners of the recognition engine stand-in (stubs/jacob): "name=image file;..."
export PASSPORT_READER_SCANNERS="${PASSPORT_READER_SCANNERS:-Demo Scanner=$PWD/stubs/jacob/scan.png}"
exec java -jar "$PAYARA" --deploy "$WAR" --port "${PORT:-8080}" --nocluster \
    --systemProperties pb-services.properties
