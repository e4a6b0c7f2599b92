#!/bin/bash
# Called by Maven in generate-sources: android-build.sh <basedir> <target> <excludes>
# 0. lays src/main/java out in <target>/src-main, less the excluded paths (one per line, relative to src/main/java);
# 1. unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,all}: classes.jar (+ libs/*.jar)
#    of main AARs into target/classes, of test-only AARs into target/test-classes;
# 2. compiles src/main/res + AndroidManifest.xml + the main AARs' res with aapt into target/resources.ap_
#    and generates R.java for the app and every library package that has an R.txt;
# 3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
B=$1; T=$2; EXCLUDES=${3:-}
FW=/usr/share/android-framework-res/framework-res.apk   # API 29, the newest Debian ships
X=$T/aar-x; GEN=$T/generated-sources/r
for tool in aapt unzip; do command -v $tool >/dev/null || { echo "missing $tool: apt-get install aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f $FW ] || { echo "missing $FW: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# --- 0. sources less the excluded files ---
rm -rf "$T/src-main"; mkdir -p "$T/src-main"; cp -a "$B/src/main/java/." "$T/src-main/"
for f in $EXCLUDES; do rm -f "$T/src-main/$f"; done

# --- 1. AAR classes ---
RES=(); PKGS=()
for aar in "$T"/aar/all/*.aar; do
  n=$(basename "$aar" .aar); d=$X/$n
  unzip -q -o "$aar" -d "$d"
  if [ -f "$T/aar/main/$n.aar" ]; then out=$T/classes; main=1; else out=$T/test-classes; main=0; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  if [ $main = 1 ]; then
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && RES+=(-S "$d/res")
    [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
# aapt (v1) does not know aapt2's <id name="x"/> shorthand used by newer AARs
find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +

# --- 2. resources ---
# framework attributes newer than API 29 (that library styleables or the app's manifest/res name), defined
# at their real public ids (javap -constants 'android.R$attr' on android-all) in a tiny extension package
# (id 0x01), given to aapt before framework-res (then it may also extend an old attr's flags/enums)
mkdir -p "$X/fwext/res/values"
echo '<manifest package="android"/>' > "$X/fwext/AndroidManifest.xml"
cat > "$X/fwext/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/> <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="foregroundServiceType">
    <flag name="dataSync" value="0x01"/> <flag name="mediaPlayback" value="0x02"/> <flag name="phoneCall" value="0x04"/>
    <flag name="location" value="0x08"/> <flag name="connectedDevice" value="0x10"/> <flag name="mediaProjection" value="0x20"/>
    <flag name="camera" value="0x40"/> <flag name="microphone" value="0x80"/> <flag name="health" value="0x100"/>
  </attr> <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
EOF
aapt package -f -x -M "$X/fwext/AndroidManifest.xml" -S "$X/fwext/res" -F "$X/fwext.apk"

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
# A committed (hand-written) R.java of the app package is the source of truth for the app's ids:
# pin every id it names in aapt's table (generated res/values/public.xml; ids get an <item> too,
# since aapt refuses to pin an id that only a layout's @+id creates; style R names use _ for .).
# Not anim: R.java has it at type 0x01, which aapt (v1) keeps for attr ("First type is not attr!"); no code reads R.anim.
PINS=(); R_APP=$B/src/main/java/${APP_PKG//.//}/R.java
if [ -f "$R_APP" ]; then
  mkdir -p "$X/pins/values"
  awk '/class[ \t]+[A-Za-z_]+[ \t]*\{/ { t=$0; sub(/.*class[ \t]+/, "", t); sub(/[^A-Za-z_].*/, "", t) }
    t != "styleable" && t != "anim" {
      line = $0
      while (match(line, /int[ \t]+[A-Za-z0-9_]+[ \t]*=[ \t]*0x[0-9a-fA-F]+/)) {
        s = substr(line, RSTART, RLENGTH); line = substr(line, RSTART + RLENGTH)
        sub(/int[ \t]+/, "", s); split(s, kv, /[ \t]*=[ \t]*/); n = kv[1]
        if (t == "style") gsub(/_/, ".", n)
        if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n
        printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, kv[2]
      }
    }' "$R_APP" | { echo '<resources>'; cat; echo '</resources>'; } > "$X/pins/values/public.xml"
  PINS=(-S "$X/pins")
fi
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${PINS[@]}" "${RES[@]}" "${ASSETS[@]}" \
  -I "$X/fwext.apk" -I "$FW" \
  -F "$T/resources.ap_" -J "$GEN" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  2>&1 | { grep -v 'ResourceType W' || true; }   # (pipefail: an aapt error fails the build)

# an R.java committed under src/main/java wins: drop the generated one of the same package
# (both would be a javac "duplicate class" error)
for r in $(cd "$GEN" && find . -name R.java); do
  [ -f "$B/src/main/java/$r" ] && rm "$GEN/$r"
done

# --- 3. Robolectric: where the manifest and the compiled resources are ---
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
