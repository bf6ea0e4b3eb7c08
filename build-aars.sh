#!/usr/bin/env bash
# Run by Maven (antrun, phase validate) after it lists the resolved AARs in target/deps.properties:
# unpacks each AAR, makes every R with Debian's aapt and the resource apk that Robolectric reads,
# and puts R and the AARs' classes in target/classes, where Kotlin and javac see them.
set -e
out=target/aar
rm -rf $out target/gen && mkdir -p $out target/gen target/classes
res=() pkgs=()
for aar in $(sed -n 's/^maven\.dependency\..*\.aar\.path=//p' target/deps.properties); do
  d=$out/$(basename $aar .aar)
  unzip -qo $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  [ -d $d/res ] || continue
  res+=(-S $d/res) pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
# aapt 1 reads neither <id>, format on android: attrs, nor @id/ to ids that it has not seen yet.
find $out -path '*/res/*.xml' | xargs sed -i -e 's/<id name=/<item type="id" name=/' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/resources.apk \
  --extra-packages $(IFS=:; echo "${pkgs[*]}")
javac -nowarn -d target/classes $(find target/gen -name R.java)
