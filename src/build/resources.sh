#!/usr/bin/env bash
# Runs at generate-sources (pom.xml): Maven puts no .aar on a class path, and aapt does no manifest merging.
# 1. The main AARs' classes go into target/classes; their res/ folders are added to aapt's input, and
#    their packages get R classes too (what a library build's resource merging would give them).
#    androidx.core's resources need a newer framework than aapt's API 29 and none of its R is used.
# 2. aapt makes R.java and the resource apk (manifest, resources.arsc, res/, assets/) that Robolectric reads.
# usage: resources.sh TARGET_DIR MANIFEST RES_DIR ASSETS_DIR FRAMEWORK_RES APK R_DIR
set -eu
target=$1 manifest=$2 res=$3 assets=$4 framework=$5 apk=$6 rdir=$7
tmp=$(mktemp -d)
mkdir -p "$target/aar-res" "$target/classes"
trap 'rm -rf "$tmp"' EXIT
sources=(-S "$res") packages=()
for a in "$target"/aars/*.aar; do
  name=$(basename "$a" .aar)
  stamp="$target/aar-res/$name.done"
  if [ ! -f "$stamp" ]; then
    unzip -qo "$a" classes.jar -d "$tmp/$name" && unzip -qo "$tmp/$name/classes.jar" -x 'META-INF/*' -d "$target/classes"
    if unzip -l "$a" 'res/*' >/dev/null 2>&1 && [[ $name != core-* ]]; then
      unzip -qo "$a" 'res/*' AndroidManifest.xml -d "$target/aar-res/$name"
    fi
    touch "$stamp"
  fi
  if [ -d "$target/aar-res/$name/res" ]; then
    sources+=(-S "$target/aar-res/$name/res")
    packages+=("$(grep -o 'package="[^"]*"' "$target/aar-res/$name/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
if [ -f "$apk" ] && [ -n "$(find "$rdir" -name R.java 2>/dev/null)" ] \
   && [ -z "$(find "$res" "$assets" "$manifest" -newer "$apk" 2>/dev/null)" ]; then
  exit 0
fi
mkdir -p "$rdir"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} -J "$rdir" -M "$manifest" "${sources[@]}" \
  -A "$assets" -I "$framework" -F "$apk"
# 3. aapt writes no entries for the folders under assets/, and Robolectric lists a folder of the apk (as
#    AssetManager.list("") does for the config bundles) only from such entries: add them.
(cd "$assets" && find . -mindepth 1 -type d | while read -r d; do mkdir -p "$tmp/assets/$d"; done)
[ ! -d "$tmp/assets" ] || (cd "$tmp" && "${JAR:-jar}" uM0f "$apk" assets)
