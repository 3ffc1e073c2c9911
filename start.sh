#!/usr/bin/env bash
# Builds the war, then starts the SharePoint stand-in (stubs/) and the service in TomEE embedded
# on http://localhost:8080/rams/ (sign-in users: conf/rams.properties), its database in memory
# (it starts empty each time, as the stand-in starts again from its seed).
# Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q -f host/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/target/server.classpath"
mkdir -p /usr/tomcat/uploads /usr/tmp
java stubs/SharePointStandIn.java stubs/sharepoint-seed.properties &
trap 'kill $! 2>/dev/null' EXIT
java -cp "$(cat target/server.classpath)" org.apache.tomee.embedded.Main \
    --path target/rams.war --context rams --directory target/tomee \
    --configuration-location conf/rams.properties --property "rams.jdbcUrl=jdbc:hsqldb:mem:rams"
