#!/usr/bin/env bash
# Links every Kotlin source of src/main/java that the staged list in pom.xml (<exclude> entries)
# does not name into target/kotlin-src, which kotlinc compiles; Java stays readable to it
# through -Xjava-source-roots.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/kotlin-src
rm -rf "$out"; mkdir -p "$out"
staged=$(sed -n 's#.*<exclude>\(.*\.kt\)</exclude>.*#\1#p' pom.xml)
(cd src/main/java && find . -name '*.kt' | sed 's#^\./##') | while read -r f; do
  grep -qxF "$f" <<<"$staged" && continue
  mkdir -p "$out/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "$out/$f"
done
