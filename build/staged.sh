#!/usr/bin/env bash
# Links every Kotlin source of src/main/java that the staged list in pom.xml (<exclude> entries)
# does not name into the folder kotlinc compiles ($1); Java stays readable to it through
# -Xjava-source-roots. $2 names the pom (default pom.xml). KT_ALSO (paths below src/main/java) brings listed files in for one build.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target/kotlin-src}
pom=${2:-pom.xml}
rm -rf "$out"; mkdir -p "$out"
staged=$(sed -n 's#.*<exclude>\(.*\.kt\)</exclude>.*#\1#p' "$pom" | grep -vxF -f <(tr ' ' '\n' <<<"${KT_ALSO:-}" | grep .) || true)
(cd src/main/java && find . -name '*.kt' | sed 's#^\./##') | while read -r f; do
  grep -qxF "$f" <<<"$staged" && continue
  mkdir -p "$out/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "$out/$f"
done
