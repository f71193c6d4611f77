#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (main) and target/aar-test (tests) into the
# class paths, then builds target/resources.ap_ and the libraries' R classes with Debian's aapt.
set -eu
cd "$(dirname "$0")"
T=target
rm -rf $T/x $T/r && mkdir -p $T/x $T/r $T/classes $T/test-classes
res=() pkgs=com.galbevex.latam
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  d=$T/x/$(basename "$aar" .aar)
  [ -d "$d" ] && continue  # the tests' list repeats the main AARs
  unzip -qo "$aar" -d "$d"
  case $aar in $T/aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then
    # aapt 1 refuses <id name=...> and the android:lStar attribute
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $T/r -F $T/resources.ap_ --extra-packages "$pkgs"
# the committed R.java stays the app's R
find $T/r -name R.java ! -path '*/com/galbevex/latam/*' -print0 | xargs -0 javac -nowarn -d $T/classes
