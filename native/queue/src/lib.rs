//! The play queue: feed order or a seeded shuffle, repeat off / all / one, and navigation codes.

use sm_common::{obj, Handles, Json};

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));

/// Navigation codes, as MusicCore's NAV_* constants.
pub const NAV_PLAY_NEW: i32 = 0;
pub const NAV_STOP: i32 = 1;
pub const NAV_SEEK_ZERO: i32 = 2;
/// Result codes of qSetTracks, qJump and qSetShuffle (0 is success).
pub const ERR_HANDLE: i32 = -1;
pub const ERR_JSON: i32 = -2;
pub const ERR_RANGE: i32 = -3;

pub const REPEAT_OFF: i32 = 0;
pub const REPEAT_ALL: i32 = 1;
pub const REPEAT_ONE: i32 = 2;

#[derive(Default)]
pub struct Queue {
    tracks: Vec<Json>,
    /// Track indices in play order; pos indexes this.
    order: Vec<usize>,
    pos: usize,
    shuffle: bool,
    repeat: i32,
}

/// splitmix64: a small seeded generator for the shuffle.
fn next_rand(state: &mut u64) -> u64 {
    *state = state.wrapping_add(0x9E37_79B9_7F4A_7C15);
    let mut z = *state;
    z = (z ^ (z >> 30)).wrapping_mul(0xBF58_476D_1CE4_E5B9);
    z = (z ^ (z >> 27)).wrapping_mul(0x94D0_49BB_1331_11EB);
    z ^ (z >> 31)
}

impl Queue {
    fn current(&self) -> Option<usize> {
        self.order.get(self.pos).copied()
    }
    /// Feed order, or the current track followed by the others in an order drawn from seed.
    fn arrange(&mut self, current: usize, seed: u64) {
        self.order = (0..self.tracks.len()).collect();
        self.pos = current;
        if self.shuffle && !self.order.is_empty() {
            self.order.swap(0, current);
            let mut st = seed;
            for i in (2..self.order.len()).rev() {
                let j = 1 + (next_rand(&mut st) % i as u64) as usize;
                self.order.swap(i, j);
            }
            self.pos = 0;
        }
    }
    pub fn set_tracks(&mut self, json: &str, start: i32, seed: i64) -> i32 {
        let Some(Json::Arr(tracks)) = Json::parse(json) else { return ERR_JSON };
        if start < 0 || (start as usize >= tracks.len() && !(tracks.is_empty() && start == 0)) {
            return ERR_RANGE;
        }
        self.tracks = tracks;
        self.arrange(start as usize, seed as u64);
        0
    }
    pub fn jump(&mut self, track: i32) -> i32 {
        match self.order.iter().position(|&t| t as i32 == track) {
            Some(p) => {
                self.pos = p;
                0
            }
            None => ERR_RANGE,
        }
    }
    pub fn next(&mut self) -> i32 {
        if self.pos + 1 < self.order.len() {
            self.pos += 1;
        } else if self.repeat == REPEAT_ALL && !self.order.is_empty() {
            self.pos = 0;
        } else {
            return NAV_STOP;
        }
        NAV_PLAY_NEW
    }
    pub fn on_ended(&mut self) -> i32 {
        if self.repeat == REPEAT_ONE && self.current().is_some() { NAV_PLAY_NEW } else { self.next() }
    }
    pub fn previous(&mut self, position_seconds: f64) -> i32 {
        if position_seconds > 3.0 {
            return NAV_SEEK_ZERO;
        }
        if self.pos > 0 {
            self.pos -= 1;
        } else if self.repeat == REPEAT_ALL && !self.order.is_empty() {
            self.pos = self.order.len() - 1;
        } else {
            return NAV_SEEK_ZERO;
        }
        NAV_PLAY_NEW
    }
    pub fn set_shuffle(&mut self, on: bool, seed: i64) -> i32 {
        self.shuffle = on;
        let current = self.current().unwrap_or(0);
        self.arrange(current, seed as u64);
        0
    }
    pub fn cycle_repeat(&mut self) -> i32 {
        self.repeat = (self.repeat + 1) % 3;
        self.repeat
    }
    pub fn state_json(&self) -> String {
        let cur = self.current().map_or(Json::Null, |i| self.tracks[i].clone());
        obj(vec![("currentTrack", cur), ("position", Json::Num(self.pos as f64)),
            ("shuffle", Json::Bool(self.shuffle)), ("repeat", Json::Num(self.repeat as f64))])
        .to_string()
    }
}

pub static QUEUES: Handles<Queue> = Handles::new();

pub fn create() -> i64 {
    QUEUES.add(Queue::default())
}

pub fn destroy(handle: i64) {
    QUEUES.remove(handle)
}

/// f on the queue behind handle, or `missing` for an unknown handle.
pub fn with<R>(handle: i64, missing: R, f: impl FnOnce(&mut Queue) -> R) -> R {
    QUEUES.with(handle, f).unwrap_or(missing)
}

pub fn selftest() -> bool {
    let mut q = Queue::default();
    q.set_tracks("[{},{}]", 1, 7) == 0 && q.next() == NAV_STOP && q.previous(0.0) == NAV_PLAY_NEW
}

#[cfg(test)]
mod tests {
    use super::*;

    fn queue(n: usize) -> Queue {
        let mut q = Queue::default();
        let tracks: Vec<String> = (0..n).map(|i| format!("{{\"i\":{i}}}")).collect();
        assert_eq!(q.set_tracks(&format!("[{}]", tracks.join(",")), 0, 42), 0);
        q
    }
    fn cur(q: &Queue) -> usize {
        q.current().unwrap()
    }

    #[test]
    fn navigation_at_both_ends_per_repeat_mode() {
        let mut q = queue(3);
        assert_eq!(q.previous(0.0), NAV_SEEK_ZERO);
        assert_eq!(q.previous(3.5), NAV_SEEK_ZERO);
        assert_eq!((q.next(), q.next(), q.next(), cur(&q)), (NAV_PLAY_NEW, NAV_PLAY_NEW, NAV_STOP, 2));
        assert_eq!(q.on_ended(), NAV_STOP);
        assert_eq!((q.previous(1.0), cur(&q)), (NAV_PLAY_NEW, 1));

        assert_eq!(q.cycle_repeat(), REPEAT_ALL);
        q.jump(2);
        assert_eq!((q.next(), cur(&q)), (NAV_PLAY_NEW, 0));
        assert_eq!((q.previous(0.0), cur(&q)), (NAV_PLAY_NEW, 2));
        assert_eq!((q.on_ended(), cur(&q)), (NAV_PLAY_NEW, 0));

        assert_eq!(q.cycle_repeat(), REPEAT_ONE);
        assert_eq!((q.on_ended(), cur(&q)), (NAV_PLAY_NEW, 0));
        assert_eq!((q.next(), cur(&q)), (NAV_PLAY_NEW, 1));
        q.jump(0);
        assert_eq!(q.previous(0.0), NAV_SEEK_ZERO);
        assert_eq!(q.cycle_repeat(), REPEAT_OFF);
    }

    #[test]
    fn shuffle_keeps_current_and_visits_each_once() {
        let mut q = queue(8);
        q.jump(5);
        q.set_shuffle(true, 99);
        assert_eq!(cur(&q), 5);
        let mut seen = vec![cur(&q)];
        while q.next() == NAV_PLAY_NEW {
            seen.push(cur(&q));
        }
        let mut sorted = seen.clone();
        sorted.sort();
        assert_eq!(sorted, (0..8).collect::<Vec<_>>());
        assert_ne!(seen, vec![5, 0, 1, 2, 3, 4, 6, 7]);
        q.set_shuffle(false, 0);
        assert_eq!(cur(&q), seen[7]);
        assert_eq!(q.next(), if seen[7] == 7 { NAV_STOP } else { NAV_PLAY_NEW });
    }

    #[test]
    fn bad_input_codes() {
        let mut q = queue(2);
        assert_eq!(q.set_tracks("[{}", 0, 1), ERR_JSON);
        assert_eq!(q.set_tracks("[{}]", 1, 1), ERR_RANGE);
        assert_eq!(q.jump(2), ERR_RANGE);
        assert_eq!(with(-5, ERR_HANDLE, |q| q.jump(0)), ERR_HANDLE);
        assert!(q.state_json().contains("\"currentTrack\":{\"i\":0}"));
    }
}
