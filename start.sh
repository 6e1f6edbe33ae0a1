#!/usr/bin/env bash
# The start command: builds, then runs the app under Robolectric (id.sr12.kasir.StartApp) with the
# server on 127.0.0.1:8765 until standard input ends or Ctrl-C.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:target/androidx/monitor/classes.jar:$(cat target/test.classpath)" \
    id.sr12.kasir.StartApp
