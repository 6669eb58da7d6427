#!/usr/bin/env bash
# Unpacks every AAR Maven resolved, puts its classes on the class path, and runs aapt (v1).
#   $1 project basedir   $2 build directory (target)
#   $3 file listing the main (compile+runtime) dependencies, ':'-separated (dependency:build-classpath, includeTypes=aar)
#   $4 same for test scope (only the AARs that are not in $3 are used: their classes go to target/test-classes)
#   $5 extra R packages of the app itself, ':'-separated (e.g. tai.mengzhu.circle)
set -euo pipefail
BASE=$1 OUT=$2 MAIN_LIST=$3 TEST_LIST=$4 APP_EXTRA=${5:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# up to date? (same AAR list, same res/manifest/assets/tools files and mtimes)
stamp=$( { echo "$*"; cat "$MAIN_LIST" "$TEST_LIST"
           find "$BASE/src/main/res" "$BASE/stubs/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/assets" "$BASE/tools" \
             -printf '%p %T@\n' 2>/dev/null | sort || true; } | sha1sum)
if [ -f "$OUT/app.ap_" ] && [ -f "$OUT/aapt.stamp" ] && [ "$(cat "$OUT/aapt.stamp")" = "$stamp" ] \
   && [ -d "$OUT/generated-sources/r" ] && [ -d "$OUT/classes/androidx" ]; then
  echo "aapt: up to date"; exit 0
fi
rm -f "$OUT/aapt.stamp"

AARS=$OUT/aars
rm -rf "$AARS" "$OUT/generated-sources/r"
mkdir -p "$AARS" "$OUT/classes" "$OUT/test-classes" "$OUT/generated-sources/r"

extract_jars() { # $1 unpacked aar dir, $2 classes dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  return 0
}

res_args=() lib_r=() i=0
IFS=':' read -r -a main_aars < "$MAIN_LIST" || true
for aar in "${main_aars[@]}"; do
  [[ $aar == *.aar ]] || continue
  i=$((i + 1)); d=$AARS/$(printf %03d "$i")-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  extract_jars "$d" "$OUT/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 vs. what aapt2-era AARs contain: <id name=".."/> shorthand, and format= on android: attrs in styleables
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    # aapt v1 cannot forward-reference an @id that a later @+id in the same file creates: declare them all up front
    mkdir -p "$d/res/values"
    { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
      comm -23 <(grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$d/res" --include='*.xml' | sed 's#@+id/##' | sort -u) \
               <(grep -rhoE 'type="id" name="[^"]*"' "$d/res"/values* | sed -E 's#.*name="([^"]*)"#\1#' | sort -u) |
        sed 's#.*#    <item type="id" name="&"/>#'
      echo '</resources>'; } > "$d/res/values/aapt-v1-ids.xml"
    res_args+=(-S "$d/res")
  fi
  # a library whose R.txt is non-empty uses its own R class: generated below with the app's ids
  if [ -s "$d/R.txt" ]; then
    lib_r+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)" "$d/R.txt")
  fi
done

IFS=':' read -r -a test_aars < "$TEST_LIST" || true
for aar in "${test_aars[@]}"; do
  [[ $aar == *.aar ]] || continue
  case ":$(cat "$MAIN_LIST"):" in *":$aar:"*) continue ;; esac
  d=$AARS/test-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  extract_jars "$d" "$OUT/test-classes"
done

stub_res=(); [ -d "$BASE/stubs/res" ] && stub_res=(-S "$BASE/stubs/res")
# aapt v1 refuses asset names that are not ASCII: it packs the others, and jar adds those after it
assets=()
if [ -d "$BASE/src/main/assets" ]; then
  rm -rf "$OUT/assets-ascii"; cp -r "$BASE/src/main/assets" "$OUT/assets-ascii"
  LC_ALL=C find "$OUT/assets-ascii" -name '*[! -~]*' -delete
  assets=(-A "$OUT/assets-ascii")
fi
extra=(); [ -n "$APP_EXTRA" ] && extra=(--extra-packages "$APP_EXTRA")
cmd=("$AAPT" package -f -m --no-crunch --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$BASE/src/main/res" "${stub_res[@]}" "${res_args[@]}" \
  "${assets[@]}" \
  "${extra[@]}" \
  -J "$OUT/generated-sources/r" \
  --output-text-symbols "$OUT" \
  -F "$OUT/app.ap_")
[ -n "${AAPT_VERBOSE:-}" ] && printf '%q ' "${cmd[@]}" && echo
"${cmd[@]}" || { echo "aapt failed:" >&2; printf '%q ' "${cmd[@]}" >&2; echo >&2; exit 1; }
if [ -d "$BASE/src/main/assets" ]; then
  (cd "$BASE/src/main" && LC_ALL=C find assets -type f -name '*[! -~]*') | while read -r f; do
    "${JAVA_HOME:+$JAVA_HOME/bin/}jar" uf "$OUT/app.ap_" -C "$BASE/src/main" "$f"
  done
fi
"${JAVA_HOME:+$JAVA_HOME/bin/}java" "$BASE/tools/GenerateLibraryR.java" "$OUT/R.txt" "$OUT/generated-sources/r" "${lib_r[@]}"
echo "$stamp" > "$OUT/aapt.stamp"
