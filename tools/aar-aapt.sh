#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (main) / target/test-classes (test-only AARs)
#  2. AAR res/ -> target/aar-res/<lib> with fixes for Debian's old aapt + API-29 framework-res
#  3. aapt: R.java for the app + every AAR package that has resources, and the resource APK
set -euo pipefail
BASE=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

# up-to-date check: same AARs, same app res/manifest, same scripts -> nothing to do
STAMP=$T/aar-aapt.stamp
NEW=$( { find "$T/aar" -type f -printf '%P %s\n' | sort; find "$BASE/src/main/res" "$BASE/src/main/assets" "$BASE/src/main/AndroidManifest.xml" "$BASE/tools" -type f -printf '%p %s %T@\n' | sort; } | sha1sum)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$NEW" ] && [ -f "$T/resources.ap_" ] && [ -d "$T/generated-sources/r" ]; then
  echo "aar-aapt: up to date"; rm -rf "$T/aar"; exit 0
fi
rm -f "$STAMP"

mkdir -p "$T/classes" "$T/test-classes"
X=$T/aar-x; rm -rf "$X"
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for a in "$T/aar/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d=$X/$scope/$(basename "$a" .aar); mkdir -p "$d"
    unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
  done
done

RES=$T/aar-res; rm -rf "$RES"; mkdir -p "$RES"
SARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$X/main"/*/; do
  name=$(basename "$d")
  [ -d "$d/res" ] || continue
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  PKGS+=("$pkg")
  mkdir -p "$RES/$name"
  for rd in "$d/res"/*/; do
    q=$(basename "$rd")
    # drop resource dirs for API >= 30 (framework-res here is API 29)
    if [[ $q =~ -v([0-9]+)($|-) ]] && (( ${BASH_REMATCH[1]} >= 30 )); then continue; fi
    cp -r "$rd" "$RES/$name/$q"
  done
  SARGS+=(-S "$RES/$name")
done

python3 "$BASE/tools/fix-aar-res.py" "$FW" "$RES"/*

GEN=$T/generated-sources/r; rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${SARGS[@]}" -A "$BASE/src/main/assets" -I "$FW" \
  -J "$GEN" --custom-package com.pelnobex.campusm.bigskyu --extra-packages "$EXTRA" -F "$T/resources.ap_"
set +x
# aapt writes ~2 MB of javadoc per R.java; strip comments (halves javac time/memory for R)
find "$GEN" -name R.java -exec python3 -c '
import re, sys
for f in sys.argv[1:]:
    s = open(f).read()
    s = re.sub(r"/\*.*?\*/", "", s, flags=re.S)
    open(f, "w").write(re.sub(r"\n\s*\n", "\n", s))' {} +
echo "$NEW" > "$STAMP"
rm -rf "$T/aar"   # copies are re-made by the next build: no stale AAR survives a version change
