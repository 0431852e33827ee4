/*
 * Builds the app's single-activity Compose interface around one MusicViewModel. The activity gets
 * the view model and hands it to App, which keeps the selected tab as local state and swaps the
 * screen shown in the content area. Each screen reads view-model properties to draw itself and
 * calls view-model methods on user actions (loading a feed, playing a track, searching, signing
 * in, transport controls). So data flows down from the view model and events flow back up to it.
 * The now-playing bar and navigation bar stay at the bottom on every tab, and a progress line
 * covers the top while the view model reports busy.
 */
package net.ralvimex.scorpiomusic2027

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.ralvimex.scorpiomusic2027.data.MusicViewModel
import net.ralvimex.scorpiomusic2027.data.Row

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate keeps this instance across configuration changes such as rotation.
     * The remember state in the composables below is not kept across them.
     */
    private val vm: MusicViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { App(vm) } }
    }
}

/**
 * Each entry is wired by hand in App, both in the navigation bar and in the when block, so a new
 * tab needs an item and a branch in both places.
 */
enum class Tab { Library, Explore, Search, Wishlist, Account }

@Composable
fun App(vm: MusicViewModel) {
    // Held only by remember, so the selected tab goes back to Library whenever the activity is
    // recreated.
    var tab by remember { mutableStateOf(Tab.Library) }
    Scaffold(
        bottomBar = {
            Column {
                // Sits inside the bottomBar Column above the navigation bar, so the Scaffold
                // padding passed as pad covers the height of both bars.
                NowPlayingBar(vm)
                NavigationBar {
                    NavigationBarItem(selected = tab == Tab.Library, onClick = { tab = Tab.Library },
                        icon = { Text("🎵") }, label = { Text("Library") })
                    NavigationBarItem(selected = tab == Tab.Explore, onClick = { tab = Tab.Explore },
                        icon = { Text("🌐") }, label = { Text("Explore") })
                    NavigationBarItem(selected = tab == Tab.Search, onClick = { tab = Tab.Search },
                        icon = { Text("🔎") }, label = { Text("Search") })
                    NavigationBarItem(selected = tab == Tab.Wishlist, onClick = { tab = Tab.Wishlist },
                        icon = { Text("★") }, label = { Text("Wishlist") })
                    NavigationBarItem(selected = tab == Tab.Account, onClick = { tab = Tab.Account },
                        icon = { Text("👤") }, label = { Text("Account") })
                }
            }
        }
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Explore and Wishlist share RowList and differ only in which view-model list they
            // pass.
            when (tab) {
                Tab.Library -> LibraryScreen(vm)
                Tab.Explore -> RowList(vm.explore)
                Tab.Search -> SearchScreen(vm)
                Tab.Wishlist -> RowList(vm.wishRows)
                Tab.Account -> AccountScreen(vm)
            }
            // Drawn after the screen inside the same Box, so it overlays the top of the screen's
            // content instead of pushing it down.
            if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
        }
    }
}

@Composable
private fun NowPlayingBar(vm: MusicViewModel) {
    Surface(tonalElevation = 3.dp) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title whatever width the three fixed buttons leave, and a long
            // title is cut to one ellipsized line.
            Text(vm.nowPlaying, modifier = Modifier.weight(1f), maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            IconButton(onClick = vm::previous) { Text("⏪") }
            IconButton(onClick = vm::togglePause) {
                // Shows the pause symbol while isPlaying is true and the play symbol otherwise, so
                // the icon names the action the tap will take.
                Text(if (vm.isPlaying) "⏸" else "▶")
            }
            IconButton(onClick = vm::next) { Text("⏩") }
        }
    }
}

@Composable
private fun LibraryScreen(vm: MusicViewModel) {
    // The typed URL stays local to this screen and reaches the view model only when Load is
    // pressed.
    var feed by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(feed, { feed = it }, modifier = Modifier.weight(1f),
                label = { Text("…or paste a public RSS/audio URL") }, singleLine = true)
            Spacer(Modifier.width(8.dp))
            Button(onClick = { vm.loadFeed(feed.trim()) }) { Text("Load") }
        }
        // The hint is drawn above the list, and the LazyColumn is still composed even when it has
        // nothing to show.
        if (vm.library.isEmpty())
            Text("No tracks yet — sign in or load a podcast/music RSS feed.",
                modifier = Modifier.padding(16.dp))
        LazyColumn {
            // itemsIndexed supplies each row's position, so playIndex gets the index into
            // vm.library; tapping the third row calls playIndex(2).
            itemsIndexed(vm.library) { i, row ->
                Row(Modifier.fillMaxWidth().clickable { vm.playIndex(i) }.padding(12.dp)) {
                    Text(row.line, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

@Composable
private fun SearchScreen(vm: MusicViewModel) {
    var q by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        // There is no search button: a search runs only from the keyboard's search action, using
        // the current text of q.
        OutlinedTextField(q, { q = it }, modifier = Modifier.fillMaxWidth().padding(12.dp),
            label = { Text(if (vm.signedIn) "Search 4.6M catalogue" else "Search library") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { vm.search(q) }),
            singleLine = true)
        RowList(vm.searchResults)
    }
}

@Composable
private fun AccountScreen(vm: MusicViewModel) {
    var email by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // The sign-in fields are emitted only while signedIn is false, so they disappear on the next
    // recomposition once the view model reports a successful sign-in.
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Account", style = MaterialTheme.typography.titleLarge) }
        item { Text(vm.accountStatus, style = MaterialTheme.typography.bodyMedium) }
        if (!vm.signedIn) {
            item { OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true) }
            item { OutlinedTextField(pass, { pass = it }, label = { Text("Password") },
                singleLine = true,
                visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation()) }
            // Only the email is trimmed; the password is passed as typed, so leading and trailing
            // spaces stay part of it.
            item { Button(onClick = { vm.signIn(email.trim(), pass) }) { Text("Sign in") } }
        }
        item { Text("Music engines", style = MaterialTheme.typography.titleMedium) }
        item { Text("The whole-planet engines (YouTube-Music, audio archives, podcasts…) are " +
            "bundled NewPipeExtractor jars on the editorial desktop. On Android they are added as " +
            "a vetted library in a later release; this phone build plays your synced library plus " +
            "any public audio/podcast RSS feed.") }
        // Each engine gets one row, with its status text chosen only by its ok flag.
        items(vm.engines) { e ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                Text("${e.name} ", style = MaterialTheme.typography.bodyLarge)
                Text(if (e.ok) "available" else "needs SHA-256 vetting",
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun RowList(rows: List<Row>) {
    LazyColumn(Modifier.fillMaxSize()) {
        // No key is given, so rows are tracked by position, and the trailing plus marker has no
        // click handler.
        items(rows) { row ->
            Row(Modifier.fillMaxWidth().padding(12.dp)) {
                Text(row.line, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                Text(" +", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
