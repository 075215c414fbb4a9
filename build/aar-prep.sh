#!/usr/bin/env bash
# Unzips the AARs that Maven copied to target/aar-files/{main,test}, puts their classes on the
# compile/test classpath (target/classes, target/test-classes), compiles all resources with
# Debian's aapt into target/app.ap_ and writes R.java for every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/generated-sources/r && mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r
declare -A seen_kmod=()
res_args=() ; pkgs=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for f in $T/aar-files/$scope/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$T/aars/$scope/$n
    mkdir -p "$d"; unzip -qq -o "$f" -d "$d" -x 'jni/*' 'lint.jar' 2>/dev/null || true
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      for km in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do
        [ -n "${seen_kmod[$km]:-}" ] && echo "WARNING: $km in $n and ${seen_kmod[$km]}" >&2
        seen_kmod[$km]=$n
      done
      unzip -qq -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
    done
    if [ $scope = main ]; then
      [ -d "$d/res" ] && res_args+=(-S "$d/res")
      if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
# android:lStar (API 31) is unknown to Debian's API-29 framework-res.apk: drop it from the copies.
grep -rl 'android:lStar' $T/aars/main/*/res 2>/dev/null | xargs -r sed -i '/android:lStar/d'
# aapt2-only shorthand <id name="x"/> -> aapt1's <item type="id" name="x"/>
grep -rlE '<id name=' $T/aars/main/*/res 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/app.ap_ --output-text-symbols $T
python3 build/patch-lstar.py $T/generated-sources/r
# the app's own R is committed with fixed ids; keep aapt's copy only for checking
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mv $T/generated-sources/r/${app_pkg//.//}/R.java $T/R.app-generated.java
r_pkg=zw.co.zimbiz  # the committed R.java's package; the manifest names the application id
echo "aapt: $(ls -1 $T/generated-sources/r | wc -l) roots, packages: $extra"
# Robolectric reads this from the test classpath (binary-resources mode: the apk aapt built).
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=$r_pkg
PROPS
