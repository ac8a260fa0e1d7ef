#!/usr/bin/env bash
# Starts the app as Android would, under Robolectric: MainActivity is launched and standard input
# plays the Dart side (see README.md). Maven builds first, with its standard input closed, so that
# every input line reaches the app, and with its output on standard error.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "app/target/test-classes:app/target/classes:$(cat app/target/classpath.txt)" \
  com.taltevik.taltevik_mobile.DartConsole
