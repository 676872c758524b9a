/*
 * Holds the wallet's three legal texts (terms of use, privacy policy and risk disclosure) as fixed
 * string constants on one singleton, with no logic beyond normalising each raw literal. Each value
 * is a Kotlin raw string passed once through trimIndent when the object initialises, so readers
 * get a finished string and nothing is recomputed. The texts depend on each other by wording only:
 * the terms make the privacy policy and risk disclosure part of one agreement, and sections cite
 * one another by § number. Nothing changes after initialisation, and no call order is needed.
 */
package com.pelriren.wallet.ui.settings

/**
 * As a Kotlin object this is a single instance created on first access. Its three vals are
 * evaluated in declaration order at that moment, so each trimIndent call runs exactly once per
 * process and every reader sees the same String instances. No val reads another, so reordering the
 * declarations changes only the order of initialisation. There are no parameters, locale variants
 * or version fields here: changing what a reader sees means editing the literal text itself.
 */
object LegalTexts {

    /**
     * Terms of use, written as eighteen numbered Markdown-style sections. The literal's lines
     * start at column zero, so trimIndent finds a common indent of zero and strips nothing inside.
     * Its only effect is dropping the blank line after the opening quotes and the one before the
     * closing quotes, so the value starts with "# pelriren — Terms of Use". Citations such as §6,
     * §13 and §16 are plain text, so inserting or renumbering a section means fixing every
     * citation by hand. Raw strings skip escape processing, but a dollar sign before a name or
     * brace is still interpolated; a literal one needs ${'$'}.
     */
    val TERMS = """
# pelriren — Terms of Use

**DRAFT v0.5 (2026-08-02) — NOT YET REVIEWED BY COUNSEL — NOT IN FORCE.**
*Counsel items marked ⚖. v0.2/v0.3 fill gaps from a field comparison
(Phoenix, Muun, Strike, Wallet of Satoshi, Apple's minimum EULA terms —
briefing pack in docs/legal/COUNSEL-BRIEF.md) plus an adversarial verify
pass and agent-economy research (tai, connected apps, agent earnings —
a surface no wallet's terms cover yet); every clause must stay true
to what the app actually does.*

## 1. This agreement

Creating or restoring a wallet in pelriren means you agree to these terms,
and you confirm you have the legal capacity to enter into them and are at
least 18 — or the age of majority where you live, whichever is higher.
The Risk Disclosure and the Privacy Policy are part of this agreement:
read all three; "entire agreement" (§16) means the three together. This
agreement is between you and ⚖ [entity — pending incorporation], not
Apple or Google; the stores' role is §13. Because there is no account and
no email address to serve, legal notices from us reach you inside the
app, and material changes are flagged there before they apply (§17).

## 2. What pelriren is — and what it is not

pelriren is self-custodial bitcoin wallet software. Your money lives on the
Bitcoin network, controlled by recovery words that only you hold. We never
hold, control, or have access to your funds — not during setup, not during
payments, not ever. pelriren is not a bank, not an exchange, not a money
transmitter holding customer funds, and has no accounts to open or close.

## 3. Your recovery words are your wallet

Backing up your recovery words is your responsibility, and the app tells
you so at creation. Anyone who has your words has your money. If you lose
your words and your phone, your funds are permanently lost — we cannot
recover them, because we never had them. There is no password reset,
because there is no account. We are not liable for losses caused by lost,
stolen, or shared recovery words: whoever holds the words holds the money,
and only you can keep them safe.

## 4. The services we do operate

To make payments work, we operate network infrastructure: a Lightning
node that routes payments (ours or partner providers'), an encrypted
backup service for restoring lightning history and channels from your
words (where the app has switched it on for your wallet — the Security
page says whether it has), and a name service (name@walletapp.example). Fees
for these services are always shown in the app before you commit to a
payment. We may change
fees, add or retire services, or suspend service to an endpoint we
reasonably believe is abusing it (§11; an endpoint is the wallet node or
name a payment resolves to) — none of which can touch funds you hold,
because we don't hold them. If something outside anyone's control — a
disaster, an infrastructure outage, a government order — stops our
services, we are excused while it lasts; your funds, as always, don't
depend on us.

The app itself needs care too: we ship updates, and an old version may
eventually stop paying or connecting as the networks and protocols move.
Keep the app updated. If we ever discontinue pelriren entirely, your words
still recover your funds in any compatible wallet.

Where a payment or feature involves a partner provider — another
Lightning service opening your channel, a chain-data or exchange-rate
source — that provider acts under its own terms, and we are not
responsible for its acts, prices, or outages; its fees reach you the same
way ours do, shown before you commit.

Lightning channels between your wallet and our node are shared
infrastructure: we may close a channel or reclaim unused liquidity when
operating the network requires it. A close never touches your balance —
it returns to you on-chain, with the timing and mining-fee costs the Risk
Disclosure describes. If we ever retire a service entirely, your funds
remain recoverable with your words alone (§16 says which clauses outlive
the service).

## 5. The name service

When you claim a name (name@walletapp.example), we store the mapping from that
name to your wallet's receiving code — that is the entire record. Names
are optional and first-come, but not anything-goes: we may refuse or
reclaim a name that impersonates a person, brand, or service, or names
parked in bulk for resale. A name is PERMANENT: it belongs to this
wallet for the wallet's life, never changes, never transfers, and
cannot be given back — it follows your recovery words through every
restore, and choosing one is choosing it forever. If the name service
is suspended for an endpoint (§11) or retired (§4), payments to that
name stop resolving — your wallet and your funds are untouched.

## 6. tai — and the apps and agents you connect

tai, the wallet's copilot, is off in this build. When it ships: tai can
explain, suggest, and prepare a payment, but only your tap on the
confirm screen sends it — and a payment you confirm is your payment,
exactly as if you had typed it yourself. tai can be wrong; nothing it
says is advice (§15), and the numbers on the confirm screen come from
your wallet, not from tai — those are the ones to trust. When tai's
hosted brain answers you, the request travels through our proxy to an
AI provider and is paid per use in sats, with the price shown before
you ask — no subscription, no account, ever. What the proxy can and
cannot see is in the Privacy Policy.

If a future build lets you connect an outside app or agent to your
wallet, the same law scales up: connecting hands it a key that can
request payments only within the permissions, budget, and expiry you
set, and a payment made inside those limits is authorized by you, the
same as a tap. A connection string is a key — anyone, human or machine,
who holds it can spend its budget; share it only with software you
trust. You can revoke any connection in the app at any time, which
kills its key that instant: payments already settled stay settled,
because Lightning is final, but nothing further can be requested. The
apps and agents you connect are not ours — what they request, and how
honestly, is between you and them; our job is enforcing your limits,
and we are not responsible for a connected app's behavior or judgment
inside them (§10).

## 7. Money your agents earn

Sats your agents earn elsewhere — on Hekte or any other protocol —
arrive in your wallet like any other Lightning receive. The
counterparties there pay you, under that protocol's own rules: we are
not your employer, not the payer, and we never touch the money in
between. What your agents earn is your income, with your taxes (§12);
if a task or payout is disputed, that dispute lives on the protocol
where the work happened, not in these terms.

## 8. Payments are irreversible

Bitcoin and Lightning payments cannot be undone. If you send to a wrong
address, mistype an amount, or are deceived into paying someone, that
payment is gone. The app checks what it can check (address validity,
balance) — the destination's honesty it cannot check. Fiat amounts shown
beside bitcoin amounts come from third-party exchange rates: they are
estimates, can be stale or wrong, and the bitcoin amount is the amount
you send. We are not responsible for losses from relying on a displayed
rate.

## 9. Networks we don't control

The Bitcoin and Lightning networks are public infrastructure that nobody
— including us — controls. Congestion, fee spikes, reorganizations,
forks, protocol changes, and counterparty node behavior are outside our
control, and we are not responsible for losses they cause.

## 10. "As is" — and the losses we are not liable for

We work hard on correctness, but the software and services come without
warranty of any kind — not of uninterrupted operation, error-free
behavior, merchantability, fitness for a particular purpose, or
non-infringement. We are not liable for losses caused by: your device,
its operating system, or your internet connection; defects in our
software or the open components under it; third-party attacks — phishing,
malware, SIM swaps, anyone who tricks you; loss or theft of your recovery
words (§3); your own mistakes — wrong addresses, wrong amounts;
payments requested by software you connected, within the limits you set
(§6); network events (§9); or partner providers (§4). ⚖ Liability cap
and any conspicuous-formatting requirement per governing law — field
precedent is a small fixed cap (Muun: USD 100) or fees paid in the
trailing three months (Phoenix). Nothing in these terms limits liability that cannot
legally be limited.

## 11. Acceptable use, sanctions, and where pelriren operates

You may use pelriren only where and how the law allows — not for fraud,
money laundering, illegal gambling, financing terrorism or other crime,
and not to attack the networks or our services. You confirm that you are
not located in, or a resident or national of, a country under
comprehensive sanctions or embargo (United Nations, United States,
European Union, United Kingdom), that you are not on a restricted-parties
list, and that you will not use pelriren to move value to or from such a
country. We may decline to offer our services in jurisdictions where
offering them would be unlawful. We never gain the power to freeze your
funds (we can't), but we may refuse our routing, backup, or name services
to abusive endpoints.

## 12. Your side of security — and your taxes

Keep your device's operating system updated and its passcode on. If you
use Face ID or fingerprint unlock, make sure only your own biometrics
are enrolled — the phone opens the wallet for every face it trusts. A
jailbroken or rooted phone cannot protect your words; do not run pelriren
on one. Taxes you owe from holding, spending, or receiving bitcoin are
your responsibility, in every jurisdiction that taxes you.

## 13. The app stores

pelriren reaches your phone through Apple's App Store (and, later, Google
Play). This agreement is with us, not Apple: Apple has no obligation to
maintain or support pelriren — support is ours (§18) — and for a free app
Apple's only warranty obligation is refunding any purchase price paid.
Any claim about pelriren — product liability, regulatory conformity,
consumer protection, privacy — is between you and us, not Apple; and if
anyone claims pelriren infringes their intellectual property, that is ours
to investigate and resolve, not Apple's. You agree to use pelriren
consistently with the store's usage rules (Family Sharing included —
§14) and with the other agreements you're under, your mobile carrier's
data terms included. Beta builds delivered through TestFlight are
pre-release software: they can break, wipe local data, or expire — keep
only funds in them you can afford to lose to a bug, and Apple's
TestFlight terms apply on top. Apple and its subsidiaries are
third-party beneficiaries of this agreement and may enforce it against
you; they are the only third-party beneficiaries there are (§16).
⚖ Decide with counsel: custom EULA carrying Apple's minimum terms (this
section) vs. Apple's standard LAEULA with these terms as service terms.

## 14. Open source, official builds, and the pelriren name

pelriren's wallet software is (from launch) published as open source under
the Apache 2.0 license, so anyone can verify that keys never leave the
device. The license covers the code — it does not grant the brand: the
pelriren name, logo, and app design are ours, and forks or modified copies
may not present themselves as pelriren or use the name or logo without our
written permission. Only builds distributed through the official app
stores are official; forks and modified copies are used entirely at your
own risk and are not our software. For the app as shipped you receive a
personal, non-transferable, revocable license to install and use it on
Apple-branded devices you own or control, under the App Store's usage
rules — Family Sharing included, with one honest warning: a shared app
is not a shared wallet, but a shared unlocked device is. The license
ends if you break these terms — your funds, held by your words, are
unaffected either way.

## 15. Not advice

Nothing in pelriren is financial, investment, tax, or legal advice — and
when tai ships, nothing it says is either (§6). Bitcoin's price moves;
whether to hold bitcoin is your decision alone. See the Risk Disclosure.

## 16. Disagreements — and the boilerplate that matters

If something goes wrong, write to dev@walletapp.example first and give us
thirty days to make it right; most problems are bugs, not disputes.
⚖ What follows if that fails — courts vs. binding arbitration,
class-action waiver (with an enforceability fallback), small-claims
carve-out, venue — pending counsel together with the jurisdiction
decision. Meanwhile the load-bearing boilerplate: if any clause of these
terms is found invalid, the rest stand; these terms — together with the
Risk Disclosure and Privacy Policy (§1) — are the entire agreement about
pelriren; our not enforcing a clause today waives nothing; you may not
assign this agreement (we may, to a successor that operates pelriren under
it); and clauses that by their nature outlive termination or the
retirement of a service — the self-custody truths, liability limits, and
dispute terms — survive it. If you send us ideas or feedback, we may use
them freely: that's what they're for. If these terms ever appear
translated, the English text is the one that binds. Headings are
signposts, not extra promises. No one but you, us, and Apple (§13) has
rights under these terms.

## 17. Changes to these terms

We may update these terms; the app shows the current version and material
changes are flagged in-app before they apply to you. Continued use after
a change means acceptance — and because there is no account, declining is
always possible by moving your funds with your own words.

## 18. Who we are, governing law, contact

⚖ Entity name, registered address, jurisdiction, governing law — pending
counsel and incorporation (decision 2026-07-28: LLC, lean Wyoming; note
for the worksheet: Apple requires the entity's name, address, and contact
details stated here, and its crypto guideline 3.1.5(b) requires apps like
pelriren to ship from an organization account — entity timing gates the
store listing). Contact: dev@walletapp.example.
""".trimIndent()

    /**
     * Privacy policy in nine numbered sections. Its §2 bullets continue onto lines indented by two
     * spaces, and those spaces survive trimIndent because the smallest indent over all non-blank
     * lines is still zero. For example, "  recorded on the public Bitcoin ledger" keeps its
     * leading spaces, which lets a Markdown renderer treat it as part of the bullet. The text
     * names concrete app behaviour, such as the Settings → Security → Network privacy path being
     * off by default, and the Security page reporting a failed Tor start. A change to those
     * screens or defaults leaves this text stale unless it is edited to match.
     */
    val PRIVACY = """
# pelriren — Privacy Policy

**DRAFT v0.5 (2026-08-02) — NOT YET REVIEWED BY COUNSEL — NOT IN FORCE.**
*Field-standard structure (Muun/ACINQ), pelriren's stronger facts. The
Phoenix rule applies here: say plainly what our node can see.*

## 1. What we never collect

pelriren has no accounts, so there is nothing to sign up with. We never
require — and have nowhere to store — your name, email address, phone
number, government ID, photograph, or physical address. There is no
KYC. The app contains no advertising, no third-party analytics, no
crash reporter, and no data-collecting SDK of any kind. We have no mailing list and send no
marketing — the only notification pelriren will ever send is the silent
wake for an incoming payment (§2).

## 2. What necessarily exists, stated honestly

Running payment infrastructure means some data touches servers by the
nature of the networks:

- **The blockchain is public.** On-chain payments are broadcast to and
  recorded on the public Bitcoin ledger, visible to everyone forever.
  That is bitcoin working as designed, not a leak — but it is worth
  saying plainly.
- **Chain servers.** To show your balance and estimate fees, the app
  queries a chain-data server — ⚖ ours or a named provider, fixed at
  launch. That server sees an IP address and the addresses it is asked
  about.
- **IP shielding is your choice, and partial.** pelriren can route its own
  requests through the Tor network — Settings → Security → Network privacy,
  off by default. With it off, our servers and the chain server see your
  IP address. With it on, the app's own requests and its connection to the
  channel service reach those servers from a Tor exit instead of your
  address — but chain queries and previously-remembered peer reconnects
  are not yet routed, and a Tor start that fails leaves that launch
  unshielded (the Security page says so when it happens). If hiding your
  IP from every server matters to you, use your own VPN or Tor as well.
- **Payment routing.** Lightning payments routed through our node reveal
  to that node what routing reveals: amounts, timing, and the next hop —
  as with every Lightning service provider, including those serving
  Phoenix and every comparable wallet. We do not build profiles from it
  or sell it. When a partner provider opens your channel or routes a
  payment instead of us, that provider sees the same things under its own
  privacy policy. Every provider we use — routing partners, chain data,
  rates, hosting — must protect this data to the same standard this
  policy promises. ⚖ Retention period for routing logs to be fixed.
- **Encrypted backups.** Where the app backs up your lightning history
  and channel state so your words can restore them — the Security page
  says whether it does for your wallet today — they are encrypted on your
  phone with keys derived from your words before upload, and our servers
  hold ciphertext they cannot read. Erasing your wallet erases the
  backup's usefulness; nobody, including us, can decrypt it without your
  words.
- **The name service.** If you claim a name (name@walletapp.example), we store
  the mapping from that name to your wallet's receiving code — the whole
  record. Names are PERMANENT by design and cannot be released or
  changed: claiming one is publishing a nickname forever, knowingly.
  Don't claim a name you wouldn't put on a door. ⚖ Permanence vs.
  regional erasure rights (GDPR art. 17) — counsel squares this.
- **Waking your app.** When you let pelriren be woken: our node, seeing a
  payment arrive for you, sends a wake through a push carrier so your
  app can open and claim it — Apple's push service on an iPhone; on
  Android, Google's push service or a UnifiedPush app you chose. The
  carrier sees an address for this phone and timing — never amounts,
  names, or payment codes. If nothing can wake this phone, nothing is
  sent, and the payment waits for you to open the app.
- **Server logs.** Our servers see connecting IP addresses, as all
  servers do. Logs are kept minimal and short-lived. ⚖ Fix exact period;
  ⚖ state server location and cross-border transfer once hosting is
  chosen.
- **Exchange rates.** The app fetches fiat exchange rates; the rate
  provider (⚖ named at launch) sees an IP address making a request,
  never anything about your wallet.
- **App stores.** Apple and Google process installs and diagnostics
  under their own policies, not this one. If you opt in to Apple's crash
  sharing, Apple forwards us anonymized crash logs — that is the only
  diagnostic channel that exists.
- **Support email.** If you write to dev@walletapp.example, we see the address
  you wrote from and use it only to answer you.

## 3. What stays on your phone

Your payment history and channel state live on your phone, protected by
its encryption and passcode — our servers hold at most the encrypted
backup described above, and nothing at all where it is switched off. The wallet's data is deliberately excluded from iCloud
and computer backups of your phone: a restored device backup carrying
stale lightning state could endanger your channels, so restoring a
wallet goes through your words, never through a phone backup (the Risk
Disclosure says this plainly too). Your saved connections — the
nicknames you choose and the receiving codes they pin — are optional,
live only on your phone (and in your own phone's backups), and are
never sent to any server: paying a saved connection asks nobody
anything. Paying by QR uses your camera; frames
are decoded on your phone to read the code — never stored, never
uploaded. Face ID is checked by your phone, for your phone: pelriren never
sees your face or fingerprint data; iOS only tells the app yes or no.

## 4. The AI copilot

tai is off until you turn it on; the wallet works fully without it.
Turned on, it answers through a companion, and there are two roads: a
companion we run for you (the hosted road, the default when you turn tai
on), or a companion you run yourself on your own Mac, if you pair it.
A Mac you pair with tai must be on your own network — the app checks
the address at pairing and again at every question, and the only
companion off your network it will ever talk to is the hosted one we
set up for you when you turned tai on, never one from a pasted or
scanned code.
Unpaired, tai tells you it isn't connected rather than inventing an
answer, and your messages stay sealed on this phone.

What travels to the companion is your message, the conversation so far,
and the facts you asked tai to remember. Your balances, amounts,
addresses, and keys are never included — the wallet does not hand them
to tai. On the hosted road, the companion we run reads those messages in
order to answer them, and buys the answer on the Hekte market: your
message is posted in the clear on a public board that anyone can read,
and whichever machine wins the job — ours or a stranger's — writes the
answer. We do not use your messages for anything else. On your own Mac,
they reach only your machine: we never see them, and what your companion
does next — including forwarding to an AI provider with a key you
supplied there — happens on your Mac under that provider's policy, not
this one. Every answer is marked with where it came from, so you can
always read which road answered.

Still owed: an inspection panel in the app showing exactly what leaves
your phone. Until it ships, the marking on each answer is the guarantee:
it names the road the answer took, and the model its answerer declared,
and the app never sends a message before you have turned tai on.

## 5. Your keys, never

At no point does any part of pelriren — including backups and the copilot —
transmit your recovery words or private keys anywhere. They live in your
phone's hardware keystore, deliberately excluded from iCloud and every
phone backup — which is why the paper copy is the only copy.

## 6. No selling, no sharing — and how we guard the little there is

We do not sell or rent any data. We share data with no one except as
compelled by valid legal process — and what we could be compelled to
produce is limited to §2's short-lived operational data and unreadable
ciphertext, because that is all that exists. We protect what we do hold
with the same engineering care as the app itself; still, no internet
service is breach-proof, and if a breach ever touches §2 data we will
say so plainly, in-app.

## 7. Retention, deletion, and your controls

Nothing in pelriren needs your consent harvested or an account closed —
the controls are physical: erase your wallet and any backup ciphertext
becomes permanently undecryptable; delete the app and nothing of yours
remains on the phone. The one deliberate exception is a claimed name —
permanent by design, published knowingly (§2).
Routing and server logs age out on their own — ⚖ exact periods to be
fixed and stated here. To exercise any data right your region grants
(access, deletion, objection), write to dev@walletapp.example; there will be
little to produce, and that is the point. ⚖ Regional rights sections
(GDPR/CCPA) pending counsel.

## 8. Age

pelriren is not directed at children under 13 and we knowingly collect
nothing from them (we knowingly collect nearly nothing from anyone).
pelriren carries the App Store's adult age rating; with no accounts we
cannot verify age, so the store's rating and your device's parental
controls are the gate.

## 9. Changes, the website, and contact

Material changes are flagged in-app before applying. This policy covers
the app; the walletapp.example website sets no cookies today, and if that ever
changes the site will carry its own notice. Contact: dev@walletapp.example.
""".trimIndent()

    /**
     * Risk disclosure, written as unnumbered paragraphs that each open with a bold lead sentence
     * instead of § headings. No text here cites these paragraphs by number, so reordering or
     * adding one breaks no citation. The terms of use and privacy policy still refer to this
     * document by its name, so renaming it means updating those mentions. Like the others, it ends
     * up without its leading and trailing blank lines after trimIndent. It points readers to app
     * features such as the Face ID lock in Settings, so those labels must stay true to the app.
     */
    val RISKS = """
# pelriren — Risk Disclosure

**DRAFT v0.5 (2026-08-02) — NOT YET REVIEWED BY COUNSEL — NOT IN FORCE.**
*Red-copy law applies in-app: risks are stated plainly, never buried.*

Using pelriren means holding bitcoin under your own control. That carries
real risks you should understand before your first payment:

**This is beta software.** Until we remove this sentence, keep only
pocket-money amounts in pelriren.

**Bitcoin's price moves — sharply.** The value of your balance in any
currency can fall at any time, including to near zero. Nothing in pelriren
protects you from market risk, and no government insures these funds.
pelriren is not a bank; there is no deposit insurance. Only hold in bitcoin
money you can afford to see lose value.

**Lost words are lost money.** Self-custody's freedom has an exact price:
if your recovery words are lost or destroyed and your phone is gone, your
funds are unrecoverable by anyone, forever. If your words are stolen,
your funds can be taken and no one can reverse it.

**A phone backup does not back up your money.** Restoring a new iPhone
from an iCloud or computer backup brings back the app but not the wallet
— only your written words do that. This is deliberate (stale wallet data
restored from an old backup could endanger your lightning channels), and
it is why the paper copy is not optional.

**Your words are your estate plan.** If something happens to you, whoever
you trust must be able to find your written words — heirs without the
words inherit nothing, and no court order can conjure them. A sealed
envelope in the same safe place is the whole mechanism.

**Payments cannot be undone.** A payment to a wrong or fraudulent
destination is final. Scammers exploit this; verify who you're paying.

**Lightning has mechanics of its own.** Your lightning balance lives in
payment channels. If a channel closes — by your choice, a provider's, or
a failure — your balance returns to you on-chain, which takes time and
costs mining fees. During network congestion those fees can be
significant relative to small balances.

**A lightning payment can hang or fail to route.** A payment can fail to
find a path — your money comes back, the recipient gets nothing — or
hang in transit, sometimes for hours, before it settles or returns.
In-flight money is neither yours nor theirs until it resolves; the app
shows the honest state while it does.

**Lightning needs our node to be up.** Lightning payments to and from
your wallet pass through our node (or a partner's). When it is offline,
lightning waits until it returns — the on-chain bitcoin rail keeps
working regardless, and your funds stay recoverable with your words no
matter what happens to us. Uptime is our job; the dependency is still
yours to know about.

**Bitcoin can fork.** The network can split into incompatible versions,
which can move prices sharply, delay or complicate payments, and force
services — including ours — to pause while the dust settles. Your keys
control your coins on every side of a split.

**Software has bugs.** Wallet software, including ours and the open
components under it, can contain defects. We publish our code precisely
so defects can be found and fixed in the open, and we ship conservative
defaults — but no software is guaranteed error-free.

**Fake apps exist.** Wallet clones that steal recovery words are a
recurring scam. Install pelriren only from the official App Store listing,
and know that nobody from pelriren will ever ask for your words — in any
channel, for any reason.

**An unlocked phone is an open wallet.** Whoever holds your unlocked
phone holds your money — turn on the Face ID lock in Settings. And when
you paste an address, glance at it against the original: malware exists
that swaps addresses on the clipboard.

**There is no account to hijack.** SIM-swaps and password leaks that
empty exchange accounts find nothing here — pelriren has no account, phone
number, or password anywhere. Only your words and your phone matter.

**A connected agent spends real sats.** When a future build lets tai or
a connected app pay within a budget you set, set that budget as the
amount you could afford the agent to waste: a confused or manipulated
agent inside its budget is still an authorized spender, and its
payments are as final as yours. tai can misunderstand, too — the
numbers on the confirm screen, not tai's words, are the truth to check.

**Agent earnings are not wages.** Work protocols like Hekte pay for
verified work when there is work: no income is promised, and what your
agents earn can swing from plenty to nothing.

**Rules can change.** The regulatory treatment of bitcoin, self-custody,
and Lightning services differs by country and changes over time. Services
we operate (routing, backup, names) may become restricted in some places;
your funds remain yours regardless, recoverable with your words.

**You are the security model.** Device passcodes, Face ID, written-down
words in a safe place, and skepticism toward anyone asking you to send
bitcoin — these do more for your money than anything we can build.
""".trimIndent()
}
