#!/usr/bin/env bash
# Build step run by Maven before compiling (see pom.xml):
# 1. unpacks the AARs that Maven copied to target/aar-files and merges their classes into target/aar-ext/aar-classes.jar,
#    which javac reads through -extdirs and surefire puts on the test class path;
# 2. makes R and target/resources.ap_ with Debian's aapt from src/main/res, the assets and the res of
#    the libraries whose code reads its own R;
# 3. writes Robolectric's test_config.properties.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t="$top/target"
# The res of every library that has one is merged, with its package's R, but for these, whose res
# aapt v1 can't read and whose code here needs none.
SKIP_RES="constraintlayout"

if [ ! -f "$t/aar-ext/aar-classes.jar" ] || [ "$top/pom.xml" -nt "$t/aar-ext/aar-classes.jar" ]; then
    rm -rf "$t/aars" "$t/aar-classes" "$t/aar-ext"
    mkdir -p "$t/aar-classes" "$t/aar-ext"
    for a in "$t"/aar-files/*.aar; do
        d="$t/aars/$(basename "$a" .aar)"
        mkdir -p "$d" && (cd "$d" && jar xf "$a")
    done
    for j in "$t"/aars/*/classes.jar "$t"/aars/*/libs/*.jar; do
        [ -f "$j" ] && (cd "$t/aar-classes" && jar xf "$j")
    done
    rm -rf "$t/aar-classes/META-INF"
    (cd "$t/aar-classes" && jar cf "$t/aar-ext/aar-classes.jar" .)
fi

res_args=(-S "$top/src/main/res")
pkgs=""
rm -rf "$t/aar-res" && mkdir -p "$t/aar-res"
for m in "$t"/aars/*/AndroidManifest.xml; do
    dir=$(basename "$(dirname "$m")")
    [ -d "$t/aars/$dir/res" ] && ! [[ $dir =~ ^($SKIP_RES)- ]] || continue
    cp -r "$t/aars/$dir/res" "$t/aar-res/$dir"
    # framework-res.apk is API 29: it has no android:lStar (API 31); aapt v1 reads <id> as an item.
    grep -rl "android:lStar" "$t/aar-res/$dir" | xargs -r sed -i "/android:lStar/d" || true
    grep -rl "<id name=" "$t/aar-res/$dir" | xargs -r sed -i 's/<id name=/<item type="id" name=/' || true
    res_args+=(-S "$t/aar-res/$dir")
    pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)"
done

rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -J "$t/generated-sources/r" -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=es.prilevel.tv
PROPS
