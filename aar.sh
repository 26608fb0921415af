#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven resolves but puts on no class path,
# makes R with Debian's aapt from the app's and the libraries' resources, and writes the test
# config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # $1 = aar, $2 = class folder
  local dir="$T/aar/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' | while read -r f; do
      sed -i -E 's/<id name=/<item type="id" name=/g' "$f"
      case "$f" in
        */values*) perl -pi -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$f" ;;
        *) sed -i 's/"@id\//"@+id\//g' "$f" ;;
      esac
    done
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
  fi
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    RES+=(-S "$dir/res")
    local pkg
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    [ "$pkg" != androidx.cardview ] && PKGS+=("$pkg")
  fi
  return 0
}

RES=() PKGS=()
IFS=: read -ra MAIN <<< "$(cat "$T/aar-main.txt")"
IFS=: read -ra ALL <<< "$(cat "$T/aar-test.txt")"
for a in "${MAIN[@]}"; do unpack "$a" "$T/classes"; done
for a in "${ALL[@]}"; do
  [[ " ${MAIN[*]} " == *" $a "* ]] || unpack "$a" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${RES[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ecs.greenviewm
EOF
