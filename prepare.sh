#!/bin/bash
# Run by Maven at initialize: the AndroidX libraries (fetched one by one: their POMs don't resolve
# together) and their R classes into target/classes, the Rust engine, the stand-ins' TLS key.
set -e
export PATH=$HOME/.cargo/bin:$PATH
T=$PWD/target C=1.7.6 L=2.8.7
LIBS=(androidx.compose.runtime:runtime{,-saveable}-android:$C
  androidx.compose.ui:ui{,-graphics,-text,-unit,-geometry,-util,-test,-test-junit4}-android:$C
  androidx.compose.foundation:foundation{,-layout}-android:$C androidx.compose.animation:animation{,-core}-android:$C
  androidx.compose.material:material-ripple-android:$C androidx.compose.material3:material3-android:1.3.1
  androidx.activity:activity{,-ktx,-compose}:1.9.3 androidx.core:core{,-ktx}:1.13.1
  androidx.lifecycle:lifecycle-{runtime-android,viewmodel-android,viewmodel-savedstate,runtime-compose-android}:$L
  androidx.savedstate:savedstate:1.2.1 androidx.customview:customview-poolingcontainer:1.0.0
  androidx.arch.core:core-runtime:2.2.0 androidx.tracing:tracing:1.2.0 androidx.emoji2:emoji2:1.3.0
  androidx.test:core:1.7.0 androidx.test:monitor:1.8.0 androidx.test.ext:junit:1.3.0
  androidx.test.espresso:espresso-{core,idling-resource}:3.7.0
  androidx.lifecycle:lifecycle-common-jvm:$L:jar androidx.arch.core:core-common:2.2.0:jar
  androidx.collection:collection-jvm:1.4.4:jar org.hamcrest:hamcrest-library:1.3:jar
  org.jetbrains.kotlinx:kotlinx-coroutines-{core-jvm,android,test-jvm}:1.9.0:jar)
if [ ! -f $T/libs/done ]; then
  mkdir -p $T/libs $T/classes $T/gen
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
    for l in "${LIBS[@]}"; do IFS=: read g a v t <<< "$l"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
    echo '</dependencies></project>'; } > $T/libs.xml
  mvn -q -B -f $T/libs.xml org.apache.maven.plugins:maven-dependency-plugin:3.9.0:copy-dependencies -DoutputDirectory=$T/libs
  for j in $T/libs/*.jar; do unzip -qo $j -d $T/classes; done
  for a in $T/libs/*.aar; do
    d=$T/aar/$(basename $a .aar); rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
    [ -d $d/res ] || continue
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S $d/res)
  done
  aapt p -f -m -J $T/gen -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    --auto-add-overlay -F $T/app.ap_ "${res[@]}" --extra-packages $(IFS=:; echo "${pkgs[*]}")
  javac -nowarn -d $T/classes $(find $T/gen -name R.java)
  touch $T/libs/done
fi
mkdir -p $T/native
cargo build --release --offline -q --manifest-path native/Cargo.toml
cargo test --release --offline -q --manifest-path native/Cargo.toml
for f in native/target/release/libralvimex_*.so; do n=$(basename $f); cp $f $T/native/${n//_/-}; done
cp native/target/release/libsm_jni.so $T/native/
[ -f $T/stubs.p12 ] || {
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=stubs -keyout $T/stubs.key -out $T/stubs.crt -addext \
    subjectAltName=DNS:auth.streamhub.example,DNS:dist.streamhub.example,DNS:music.streamhub.example,DNS:feeds.podhost.example
  keytool -importcert -noprompt -alias stubs -file $T/stubs.crt -keystore $T/stubs.p12 -storepass stubpass
}
