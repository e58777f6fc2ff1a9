#!/bin/sh
# The start: runs the suite in Robolectric as a phone would (src/test/java/.../ma/Start.java).
# Key names are read from standard input, one a line; what the app speaks is printed.
cd "$(dirname "$0")" || exit 1
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start-classpath.txt </dev/null >&2 || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt):target/monitor/classes.jar" \
  es.cylatro.android.app.ma.Start
