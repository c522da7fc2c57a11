#!/usr/bin/env bash
# Runs Maven 3.9.9, which Tycho 4 needs; the machines' mvn (3.8.7) fetches it from Maven Central once.
set -e
v=3.9.9
home="$HOME/.m2/apache-maven-$v"
if [ ! -x "$home/bin/mvn" ]; then
	(cd /tmp && mvn -q -B dependency:copy -Dartifact=org.apache.maven:apache-maven:$v:zip:bin -DoutputDirectory="$HOME/.m2")
	unzip -q -o "$HOME/.m2/apache-maven-$v-bin.zip" -d "$HOME/.m2"
fi
exec "$home/bin/mvn" "$@"
